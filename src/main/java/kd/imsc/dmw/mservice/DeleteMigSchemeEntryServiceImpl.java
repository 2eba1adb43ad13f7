/*
 * Upgrade step run after a database script for EAS migration schemes. Inside a new transaction, it
 * first deletes scheme entries whose FModel or FAREA is nonzero. It then finds schemes that have
 * no entry with a nonzero fsortnumexec. For those schemes it rebuilds each entry's default sort
 * number from its migration object's group and object numbers, then ranks the entries within each
 * scheme into fsortnumexec. Any exception marks the transaction for rollback and is rethrown as
 * DmwBizException. A delete that returns false is reported through the UpgradeResult instead, and
 * the steps go on.
 */
package kd.imsc.dmw.mservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.imsc.dmw.errorcode.DmwBizException;

/**
 * <p>
 * Description: 删除EAS迁移方案分录中模块、领域不为0的数据
 * </p>
 */
public class DeleteMigSchemeEntryServiceImpl implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(DeleteMigSchemeEntryServiceImpl.class);

    /**
     * DB升级/升级回滚 后的 执行具体操作
     *
     * @param ver
     * @param iteration
     * @param dbKey
     * @param sqlFileName
     * @return
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey,
        String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        upgradeResult.setSuccess(true);
        StringBuilder msg =
            new StringBuilder(ResManager.loadKDString("EAS迁移方案开始升级。",
                "DeleteMigSchemeEntryServiceImpl_0",
                "imsc-dmw-platform",
                new Object[0]));

        // Both steps share this new transaction, so a thrown exception undoes the delete as well
        // as the renumbering.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                deleteEntry(upgradeResult, msg);
                updateEntry();
            } catch (Exception ex) {
                logger.error(ex);
                handle.markRollback();
                throw new DmwBizException(ex.getMessage(), ex);
            }
        }
        msg.append('\n').append(ResManager.loadKDString("EAS迁移方案升级结束。", "DeleteMigSchemeEntryServiceImpl_1",
            "imsc-dmw-platform", new Object[0]));
        return upgradeResult;
    }

    /**
     * 删除模块、领域不为0分录行数据
     *
     * @param upgradeResult 升级结果
     * @param msg 升级日志
     */
    public void deleteEntry(UpgradeResult upgradeResult, StringBuilder msg) {
        // Only the emptiness of the collected ids is used. It decides whether the delete runs and
        // whether a log is set at all.
        String sqlSelect = "SELECT fentryid,fid FROM t_dmw_scheme_eas_entry WHERE FModel != 0 OR FAREA != 0";
        List<Long> idList = new ArrayList<>(8);
        try (DataSet idDataSet = DB.queryDataSet(DeleteMigSchemeEntryServiceImpl.class.getName(),
            DBRoute.of("imsc"), sqlSelect);) {
            while (idDataSet.hasNext()) {
                Row row = idDataSet.next();
                idList.add(row.getLong("fid"));
            }
            if (idList.isEmpty()) {
                return;
            }
            // The subquery repeats the select's condition, so every entry row with a nonzero
            // module or area is removed.
            String sqlDelete = "DELETE FROM t_dmw_scheme_eas_entry "
                + "WHERE fentryid IN (SELECT fentryid FROM t_dmw_scheme_eas_entry "
                + "WHERE FModel != 0 OR FAREA != 0)";
            // A false result does not throw. It marks the upgrade unsuccessful and records the
            // trace id, and updateEntry still runs afterwards.
            boolean isSuccess = DB.execute(DBRoute.of("imsc"), sqlDelete, new Object[0]);
            if (!isSuccess) {
                upgradeResult.setSuccess(false);
                String traceId = RequestContext.get().getTraceId();
                upgradeResult.setErrorInfo(String.format(
                    ResManager.loadKDString("EAS迁移方案删除领域、模块分录行数据失败，tracdid：[%s]，请查询monitor日志分析详情。",
                        "DeleteMigSchemeEntryServiceImpl_2", "imsc-dmw-platform", new Object[0]), traceId));
            } else {
                msg.append('\n')
                    .append(ResManager.loadKDString("EAS迁移方案删除领域、模块分录行数据成功。",
                        "DeleteMigSchemeEntryServiceImpl_3", "imsc-dmw-platform", new Object[0]));
            }
            upgradeResult.setLog(msg.toString());
        }
    }

    /**
     * 查询分录执行序号都为0的EAS迁移方案id，并更新其分录序号
     */
    public void updateEntry() {
        List<Long> idListUpdate = new ArrayList<>(8);
        // A scheme qualifies when none of its entries has a nonzero execution number. This
        // includes schemes with no entries at all; those get no ranks, because only entry rows are
        // ranked.
        String sqlSelectNotin =
            "SELECT FID FROM t_dmw_scheme_eas where fid not in (SELECT fid FROM t_dmw_scheme_eas_entry WHERE fsortnumexec!=0 GROUP BY fid)";
        try (DataSet idUpdateDataSet = DB.queryDataSet(DeleteMigSchemeEntryServiceImpl.class.getName(),
            DBRoute.of("imsc"), sqlSelectNotin);) {
            while (idUpdateDataSet.hasNext()) {
                Row row = idUpdateDataSet.next();
                idListUpdate.add(row.getLong("fid"));
            }
            if (idListUpdate.isEmpty()) {
                return;
            }
            // The order is required here. updateEntryExecNum re-queries the entry table, so it
            // ranks by the defaults that updateEntryDefNum has just written.
            updateEntryDefNum(idListUpdate);
            updateEntryExecNum(idListUpdate);
        }
    }

    /**
     * 更新方案分录模块、领域为0的数据中的默认执行序号
     *
     * @param idListUpdate list
     */
    public void updateEntryDefNum(List<Long> idListUpdate) {
        // The scheme ids are joined straight into the IN list. updateEntry calls this only with a
        // non-empty list, so the closing parenthesis is always appended.
        StringBuilder sqlUpdate = new StringBuilder(
            "UPDATE t_dmw_scheme_eas_entry SET fsortnumdefault=? WHERE fentryid=? and fid in (");
        for (int i = 0; i < idListUpdate.size(); i++) {
            if (i != idListUpdate.size() - 1) {
                sqlUpdate.append(idListUpdate.get(i)).append(',');
            } else {
                sqlUpdate.append(idListUpdate.get(i)).append(')');
            }
        }
        Map<String, String> migObjIdDefNumMap = getMigObjIdDefNumMap();
        Map<String, Map<String, String>> entryMigObjMap = getEntryMigObjMap();
        List<Object[]> paramList = new ArrayList<>(8);
        // A parameter row is built for every entry in the table. The IN clause then limits the
        // updates to entries of the listed schemes.
        for (Entry<String, Map<String, String>> entry : entryMigObjMap.entrySet()) {
            String entryId = entry.getKey();
            String migObjId = entry.getValue().get("fmigrateobject");
            // An entry whose migration object has no computed number gets an empty default.
            String sortNumDef = migObjIdDefNumMap.get(migObjId) != null ? migObjIdDefNumMap.get(migObjId) : "";
            paramList
                .add(new Object[]{sortNumDef, Long.valueOf(entryId)});
        }
        DB.executeBatch(DBRoute.of("imsc"), sqlUpdate.toString(), paramList);
    }

    /**
     * 更新方案分录模块、领域为0的数据中的具体执行序号
     *
     * @param idListUpdate list
     */
    public void updateEntryExecNum(List<Long> idListUpdate) {
        Map<String, Map<String, String>> entryMigObjMap = getEntryMigObjMap();
        // Defaults are compared as text. Object parts are padded to three digits, so "201.005"
        // sorts before "201.010", while the module part before the dot is still compared by its
        // characters.
        Comparator<Entry<String, String>> valueComparator = Entry.comparingByValue();
        Map<String, Integer> entryExecNumMap = new HashMap<>(8);
        // For each scheme, its entries are gathered into a TreeMap keyed by entry id text. Because
        // the sort is stable, entries with equal defaults keep that key order.
        for (int i = 0; i < idListUpdate.size(); i++) {
            Map<String, String> map = new TreeMap<>();
            for (Entry<String, Map<String, String>> entry : entryMigObjMap.entrySet()) {
                String entryId = entry.getKey();
                String schemeId = entry.getValue().get("fid");
                String defSortNum = entry.getValue().get("fsortnumdefault");
                // Scheme ids are compared as decimal text against the entry's fid column value.
                if (schemeId.equals(idListUpdate.get(i).toString())) {
                    map.put(entryId, defSortNum);
                }
            }
            List<Entry<String, String>> sortedList = new LinkedList<>(map.entrySet());
            Collections.sort(sortedList, valueComparator);
            // Ranks are dense and start at 1 for each scheme. For defaults "201.001", "201.001",
            // "201.002", the ranks are 1, 1, 2.
            if (!sortedList.isEmpty()) {
                int sortNumExec = 1;
                entryExecNumMap.put(sortedList.get(0).getKey(), sortNumExec);
                for (int j = 1; j < sortedList.size(); j++) {
                    Entry<String, String> entryPre = sortedList.get(j - 1);
                    Entry<String, String> entry = sortedList.get(j);
                    if (Objects.equals(entry.getValue(), entryPre.getValue())) {
                        entryExecNumMap.put(entry.getKey(), sortNumExec);
                    } else {
                        entryExecNumMap.put(entry.getKey(), ++sortNumExec);
                    }
                }
            }
        }
        // Only entries of the listed schemes are in entryExecNumMap, so only their execution
        // numbers change.
        String sqlUpdate = "UPDATE t_dmw_scheme_eas_entry SET fsortnumexec=? WHERE fentryid=?";
        List<Object[]> paramList = new ArrayList<>(8);
        for (Entry<String, Integer> entry : entryExecNumMap.entrySet()) {
            String entryId = entry.getKey();
            Integer sortNum = entry.getValue();
            paramList
                .add(new Object[]{sortNum, Long.valueOf(entryId)});
        }
        DB.executeBatch(DBRoute.of("imsc"), sqlUpdate, paramList);
    }

    /**
     * (201*.*** 格式) 具体迁移对象序号映射(id 和 sortnumdefault)
     *
     * @return map
     */
    public Map<String, String> getMigObjIdDefNumMap() {
        List<Map<String, String>> migObjMapList = getMigObjMapList();
        Map<String, String> moduleIdNumMap = getModuleIdNumMap();
        // Index 0 maps object id to its sort number and index 1 maps object id to its group id,
        // following the order used in getMigObjMapList.
        Map<String, String> migObjIdNumMap = migObjMapList.get(0);
        Map<String, String> migObjIdGroupMap = migObjMapList.get(1);
        Map<String, String> migObjIdDefNumMap = new HashMap<>(8);
        for (Entry<String, String> entry : migObjIdGroupMap.entrySet()) {
            String migObjId = entry.getKey();
            String groupId = entry.getValue();
            // The result is the group's module sort number, a dot, and the object number padded to
            // three digits. For module "201" and object "5", this gives "201.005".
            StringBuilder groupSortNum = new StringBuilder(moduleIdNumMap.get(groupId));
            StringBuilder objSortnum = new StringBuilder(migObjIdNumMap.get(migObjId));
            StringBuilder sortnumDefault = groupSortNum.append('.').append(getThreeDigit(objSortnum));
            migObjIdDefNumMap.put(migObjId, sortnumDefault.toString());
        }
        return migObjIdDefNumMap;
    }

    /**
     * (**形式序号变成***)
     *
     * @param objSortNum objSortNum
     * @return String
     */
    public String getThreeDigit(StringBuilder objSortNum) {
        // Shorter numbers are left-padded with zeros in the passed builder itself: "7" becomes
        // "007" and "42" becomes "042". Three or more digits are returned unchanged.
        switch (objSortNum.length()) {
            case 1:
                objSortNum.insert(0, "00");
                break;
            case 2:
                objSortNum.insert(0, "0");
                break;
            default:
                break;
        }
        return String.valueOf(objSortNum);
    }

    /**
     * (id 和 sortnum)
     *
     * @return map
     */
    public Map<String, String> getModuleIdNumMap() {
        Map<String, String> map = new HashMap<>(8);
        String sqlSelect = "SELECT fid,fsortnum FROM t_dmw_module";
        try (DataSet idDataSet = DB.queryDataSet(DeleteMigSchemeEntryServiceImpl.class.getName(),
            DBRoute.of("imsc"),
            sqlSelect);) {
            while (idDataSet.hasNext()) {
                Row row = idDataSet.next();
                // Keyed by module fid as text, which is how migration objects refer to their
                // group.
                map.put(row.getString("fid"), row.getString("fsortnum"));
            }
        }
        return map;
    }

    /**
     * (mapIdNum,mapIdGroup)
     *
     * @return list
     */
    public List<Map<String, String>> getMigObjMapList() {
        List<Map<String, String>> list = new ArrayList<>(8);
        Map<String, String> mapIdNum = new HashMap<>(8);
        Map<String, String> mapIdGroup = new HashMap<>(8);
        String sqlSelect = "SELECT fid,fsortnum,fgroupid FROM t_dmw_migration_easobject";
        try (DataSet idDataSet = DB.queryDataSet(DeleteMigSchemeEntryServiceImpl.class.getName(),
            DBRoute.of("imsc"), sqlSelect);) {
            while (idDataSet.hasNext()) {
                Row row = idDataSet.next();
                mapIdNum.put(row.getString("fid"), row.getString("fsortnum"));
                mapIdGroup.put(row.getString("fid"), row.getString("fgroupid"));
            }
            // The order of these two adds fixes the index positions that getMigObjIdDefNumMap
            // relies on.
            list.add(mapIdNum);
            list.add(mapIdGroup);
        }
        return list;
    }

    /**
     * (entryId mig_map(fmigrateobject, fsortnumdefault, fsortnumexec, fid))
     *
     * @return map
     */
    public Map<String, Map<String, String>> getEntryMigObjMap() {
        Map<String, Map<String, String>> entryMigObjMap = new HashMap<>(8);
        String sqlSelect =
            "SELECT fentryid,fmigrateobject,fsortnumdefault,fsortnumexec,fid FROM t_dmw_scheme_eas_entry";
        try (DataSet idDataSet = DB.queryDataSet(DeleteMigSchemeEntryServiceImpl.class.getName(),
            DBRoute.of("imsc"), sqlSelect);) {
            while (idDataSet.hasNext()) {
                Map<String, String> map = new HashMap<>(4);
                Row row = idDataSet.next();
                map.put("fmigrateobject", row.getString("fmigrateobject"));
                map.put("fsortnumdefault", row.getString("fsortnumdefault"));
                map.put("fsortnumexec", row.getString("fsortnumexec"));
                map.put("fid", row.getString("fid"));
                // The map is keyed by entry id text. The inner map holds the object id, both sort
                // numbers and the owning scheme id, all read as strings.
                entryMigObjMap.put(row.getString("fentryid"), map);
            }
        }
        return entryMigObjMap;
    }
}
