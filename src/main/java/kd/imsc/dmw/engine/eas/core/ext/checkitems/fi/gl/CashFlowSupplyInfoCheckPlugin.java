/*
 * Checks whether both EAS and Xinghan hold several level 1 cash flow supplementary items, and if
 * so, reports every item from both sides. EAS rows (level 1, type 1 or 2) come through the
 * integration service on the given database link. Xinghan rows (level 1, type 3) come from
 * queryXhData. The check passes silently when Xinghan has none, when a fixed integration trigger
 * carries a downgrade value of 1, when Xinghan holds exactly items 01 and 02, or when
 * CashFlowRateCheckPlugin.verifyIsSame accepts the pair. Otherwise, a reference test on the
 * Xinghan items chooses the message and the checkEntryMark parameter.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.fi.gl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.AbstractCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.DbUtil;

/**
 * 检查EAS与星瀚中是否同时存在多个现金流量补充资料项目
 * 依赖数据：gl_cashflowitem
 */
public class CashFlowSupplyInfoCheckPlugin extends AbstractCheckPlugin {

    public CashFlowSupplyInfoCheckPlugin() {
        super("gl_cashflowitem", "T_BD_CashFlowItem");
    }

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();
        Long dbLinkId = param.getDbLinkId();
        IscService service = new IscServiceImpl(dbLinkId);
        //查询eas中层次为1，类型为1或2的数据
        String sql = "select a.fid,a.fnumber,a.fname_l2,a.flevel,a.FTYPE from T_BD_CashFlowItem as a where a.FLEVEL  = '1' and a.FTYPE in ('1','2')";
        // The EAS DataSet stays open until the finally block at the end, which closes it after its
        // rows are listed.
        DataSet resultList = executePageQuery(service, sql, null);
        //查询星瀚中层次为1，类型为3的数据
        QFilter qFilter = new QFilter("type", "=", "3");
        qFilter.and("level", "=", 1L);
        Set<String> fieldList = new HashSet<>(2);
        fieldList.add("id");
        fieldList.add("number");
        fieldList.add("name");
        // queryXhData returns one list per requested field, and the code below reads them by the
        // keys id, number and name.
        Map<String, List<Object>> map = queryXhData(fieldList, qFilter.toArray());
        List<Object> idListXh = map.get("id");
        List<Object> numListXh = map.get("number");
        List<Object> nameListXh = map.get("name");
        // With no level 1 type 3 item in Xinghan nothing can conflict, so the log is built with no
        // error and returned.
        if (idListXh.isEmpty()) {
            buildCheckItemLog(checkItemLog);
            return checkItemLog;
        }
        //如果只存在补充资料项目01和02两条数据，则不报出。
        //查找固定id的集成触发器，降级值为1时不报出
        QFilter iscFilter = new QFilter("id", "=", 2073934564962656256L);
        DynamicObjectCollection iscTriggers = QueryServiceHelper.query("isc_data_copy_trigger", "id,number,trigger_type,events,params_entryentity,params_entryentity.params_value,params_entryentity.params_name", iscFilter.toArray());
        boolean isPass = false;
        // Trigger rows are checked one by one; any row whose parameter name is downgrade and value
        // is 1 sets isPass, and later rows cannot clear it.
        if (iscTriggers != null) {
            for (DynamicObject entry : iscTriggers) {
                String paramVal = entry.getString("params_entryentity.params_value");
                String paramName = entry.getString("params_entryentity.params_name");
                if ("1".equals(paramVal) && "downgrade".equals(paramName)) {
                    isPass = true;
                }
            }

        }
        //只存在补充资料项目01和02
        DataSet copy = resultList.copy();
        // Short-circuit: once the downgrade flag or the pair 01 and 02 has passed, verifyIsSame is
        // not called at all.
        isPass = isPass || numListXh.size() == 2 && numListXh.containsAll(Arrays.asList("01", "02"))
                || CashFlowRateCheckPlugin.verifyIsSame(numListXh, copy);
        // Passing, or either side reported empty by CommonUtils.isNull, returns without any error
        // message or fix rows.
        if (CommonUtils.isNull(idListXh) || CommonUtils.isNull(resultList) || isPass) {
            buildCheckItemLog(checkItemLog);
            return checkItemLog;
        }
        //EAS与星瀚中都存在多条补充资料项目
        Set<Long> orgIds = new HashSet<>(8);
        boolean isRef = false;
        // The loop does not stop at the first referenced item, so orgIds gathers assigned use
        // organisations for every Xinghan id.
        for (Object id : idListXh) {
            //星瀚中数据是否已被引用
            if (BaseDataRefrenceHelper.isRefrenced("gl_cashflowitem", id)) {
                isRef = true;
            }
            //查询星瀚使用登记中已分配的使用组织
            String selectSql = String.format("select fuseorgid,fassignorgid,fisassign from T_GL_CASHFLOWITEMusereg where fdataid  = %s", id);
            // Only use registration rows whose fisassign is 1 contribute their fuseorgid; each
            // item's set is merged into orgIds.
            Set<Long> tempOrgIds = DbUtil.query(DBRoute.of("fi"), selectSql, rs -> {
                Set<Long> result = new HashSet<>(16);
                while (rs.next()) {
                    Long useOrgId = rs.getLong("fuseorgid");
                    String assign = rs.getString("fisassign");
                    if ("1".equals(assign)) {
                        result.add(useOrgId);
                    }
                }
                return result;
            });
            orgIds.addAll(tempOrgIds);
        }
        //已分配到使用组织的同样视为已引用
        isRef = isRef || !orgIds.isEmpty();
        String msg;
        if (isRef) {
            msg = ResManager.loadKDString("EAS与星瀚中同时存在多个补充资料项目（星瀚中数据已被引用），需进行处理", "CashFlowSupplyInfoCheckPlugin_1", "imsc-dmw-platform", new Object[0]);
        } else {
            msg = ResManager.loadKDString("EAS与星瀚中同时存在多个补充资料项目（星瀚中数据未被引用），需进行处理", "CashFlowSupplyInfoCheckPlugin_0", "imsc-dmw-platform", new Object[0]);
        }
        // checkEntryMark is 2 for referenced data and 1 otherwise, matching the message choice,
        // and is passed on through setParamMap.
        String checkEntryMark = isRef ? "2" : "1";
        Map<String, Object> paramMap = new HashMap<>(2);
        paramMap.put("checkEntryMark", checkEntryMark);
        buildErrMsg(msg);
        setParamMap(paramMap);
        // The three Xinghan lists are read by the same index, so each i yields one B row of id,
        // number and name.
        for (int i = 0; i < idListXh.size(); i++) {
            buildFixDataList("B", idListXh.get(i), numListXh.get(i), nameListXh.get(i), msg);
        }

        try {
            // Every EAS row from the query becomes an A row carrying the same message as the B
            // rows.
            while (resultList.hasNext()) {
                Row result = resultList.next();
                Object easId = result.get("fid");
                Object easName = result.get("fname_l2");
                Object easNum = result.get("fnumber");
                buildFixDataList("A", easId, easNum, easName, msg);
            }
        } finally {
            resultList.close();
        }
        buildCheckItemLog(checkItemLog);
        return checkItemLog;
    }
}
