/*
 * Compares level-one cash-flow items that have the exchange-rate flag set in the EAS database with
 * the matching items in the local gl_cashflowitem data, and reports a conflict when both sides
 * have such items and no exemption applies. doExecute reads the EAS rows and queries the local
 * items. It then checks a data-copy trigger for a downgrade parameter and calls verifyIsSame to
 * compare item numbers. Only if neither exemption holds does it decide whether any local item is
 * referenced or assigned, pick the message and mark, and record local items as "B" and EAS items
 * as "A" fix entries.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.fi.gl;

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
import kd.bos.db.DB;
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

/**
 * <p>
 * <strong>手工调平影响</strong>
 * <p>
 * 检查规则：
 * <p>
 * 1.查询T_BD_CashFlowItem，现金流量项目表  并且勾选了 汇率变动，并且级别是 一级
 * <p>
 * 2.检查点比较项目：
 * <p>
 * 	1）星瀚中只有一个汇率变动项目，且编码为“FB&BCZL”或与EAS中某个项目编码相同时，不产生异常；
 *  2）集成触发器中配置了降级参数时，不产生异常；
 *  3）否则EAS与星瀚中同时存在汇率变动现金项目时报错，
 *  	并区分星瀚中数据是否被引用。
 * <p>
 * 3）引用表：
 *      字段：
 *          现金流量项目id：fdataid
 *          用户组织id：fuseorgid
 *          数据分配的组织：fassignorgid
 *          是否分配：fisassign
 * <p>
 * <p><b>z_identify</b>: CashFlowRateCheckPlugin</p>
 */
public class CashFlowRateCheckPlugin extends AbstractCheckPlugin {

    /**
     * Passes the local entity name and the EAS table name to the base class; the queryXhData call
     * in doExecute names no entity itself.
     */
    public CashFlowRateCheckPlugin() {
        super("gl_cashflowitem", "T_BD_CashFlowItem");

    }
    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();

        // 数据库主键ID
        Long dbLinkId = param.getDbLinkId();
        IscService iscService = new IscServiceImpl(dbLinkId);
        // 现金流量项目表 查询出 所有的 勾选了 汇率变动，并且级别是 一级 的 现金流量项目
         String sql = "select a.fid,a.fnumber,a.fname_l2,a.flevel,a.FTYPE from T_BD_CashFlowItem as a where a.FLEVEL  = '1' and a.FISEXCHANGE = '1'";
        // This set is kept open here because it is read twice: once through a copy in verifyIsSame
        // and again in the reporting loop below.
        DataSet resultList = this.executePageQuery(iscService, sql, null);
        /**
         * 星瀚的 现金流量项目，勾选了 汇率变动，并且级别是 一级 的
         */
        QFilter qFilter = new QFilter("isexchangerate","=","1");
        qFilter.and("level","=", 1L);
        // 需要 查询的字段
        Set<String> fieldList = new HashSet<>(2);
        fieldList.add("id");
        fieldList.add("number");
        fieldList.add("name");
        // The reporting loop reads position i from the id, number and name lists together, so the
        // three lists must line up item by item.
        Map<String, List<Object>> map = this.queryXhData(fieldList, qFilter.toArray());
        List<Object> idListXh = map.get("id");
        // 存在于 星瀚 的 number和name
        List<Object> numListXh = map.get("number");
        List<Object> nameListXh = map.get("name");
        // With no local items there is nothing to conflict with, so the log is returned at once
        // and the EAS rows are never read.
        if(idListXh.isEmpty()) {
            this.buildCheckItemLog(checkItemLog);
            return checkItemLog;
        }
        // Looks up one fixed data-copy trigger by id; its parameter entries decide the downgrade
        // exemption.
        QFilter iscFilter = new QFilter("id", "=", 2073934564962656256L);
        DynamicObjectCollection iscTriggers = QueryServiceHelper.query("isc_data_copy_trigger",
                "id,number,trigger_type,events,params_entryentity,params_entryentity.params_value,params_entryentity.params_name",
                iscFilter.toArray());
        boolean isPass = false;
        if (iscTriggers != null) {
            // Any returned row with parameter name downgrade and value "1" sets isPass; the loop
            // never resets the flag, so later rows cannot undo it.
            for (DynamicObject entry : iscTriggers) {
                if("1".equals(entry.getString("params_entryentity.params_value")) && "downgrade".equals(entry.getString("params_entryentity.params_name"))){
                    isPass = true;
                }
            }
        }
        // verifyIsSame reads through and closes the set it is given, so it receives a copy and
        // resultList stays readable for the fix loop.
        DataSet copy = resultList.copy();
        // Short-circuit: when the downgrade exemption already holds, verifyIsSame is not called
        // and the copy is not read.
        isPass = isPass || verifyIsSame(numListXh, copy);
        if(!CommonUtils.isNull(idListXh) && !CommonUtils.isNull(resultList) ) {
            if(!isPass){
                // 星瀚中数据是否被引用
                boolean isRef = false;
                Set<Long> orgIds = new HashSet<>(8);
                // An item counts as referenced if any id has a reference or any assignment row
                // with fisassign "1". For example, two ids with no references, one of which is
                // assigned to a use organization, still give isRef true and mark "2".
                for (Object id : idListXh) {
                    if(BaseDataRefrenceHelper.isRefrenced("gl_cashflowitem",id)){
                        isRef = true;
                    }
                    // 被分配给其他使用组织的数据也被判定为是被引用的
                    String selectSql = String.format("select fuseorgid,fassignorgid,fisassign from T_GL_CASHFLOWITEMusereg where fdataid  = %s;",id);
                    // Only rows marked as assigned add their use organization; fassignorgid is
                    // selected but never read.
                    Set<Long> tempOrgIds = (Set<Long>) DB.query(DBRoute.of("fi"), selectSql, rs -> {
                        Set<Long> result = new HashSet<>(16);
                        while (rs.next()) {
                            Long useOrgId = rs.getLong("fuseorgid");
                            String assign = rs.getString("fisassign");
                            if("1".equals(assign)){
                                result.add(useOrgId);
                            }
                        }
                        return result;
                    });
                    orgIds.addAll(tempOrgIds);
                }
                isRef = isRef || !orgIds.isEmpty();

                // 错误信息
                String msg = isRef ?
                        ResManager.loadKDString("EAS与星瀚中同时存在多个汇率变动项目（星瀚中数据已被引用），需进行处理", "CashFlowRateCheckPlugin_1", "imsc-dmw-platform")
                        : ResManager.loadKDString("EAS与星瀚中同时存在多个汇率变动项目（星瀚中数据未被引用），需进行处理", "CashFlowRateCheckPlugin_0", "imsc-dmw-platform");

                // 是否被引用标识，1-未被引用；2-被引用
                String checkEntryMark = isRef ? "2" : "1";
                Map<String,Object> paramMap = new HashMap<>(2);
                paramMap.put("checkEntryMark",checkEntryMark);
                this.buildErrMsg(msg);
                this.setParamMap(paramMap);

                // Local items are tagged "B" and the EAS items below are tagged "A", and both
                // carry the same message.
                for (int i = 0; i < idListXh.size(); i++) {
                    this.buildFixDataList("B", idListXh.get(i), numListXh.get(i), nameListXh.get(i), msg);
                }

                try {
                    while (resultList.hasNext()) {
                        Row next = resultList.next();

                        Object easId = next.get("fid");
                        Object name = next.get("fname_l2");
                        Object number = next.get("fnumber");
                        // 需要修复的 EAS 数据集合
                        this.buildFixDataList("A", easId, number, name, msg);
                    }
                } finally {
                    // Closing here ends the single pass over resultList that follows the copy
                    // taken for verifyIsSame.
                    resultList.close();
                }
            }
        }
        this.buildCheckItemLog(checkItemLog);

        return checkItemLog;
    }

    /**
     * 自定义：是否可以匹配 ，可以的话，不产生异常
     */
    public static boolean verifyIsSame(List<Object> numListXh, DataSet resultList){
        // More than one local item never passes. With exactly one, the check passes if its number
        // is FB&BCZL or equals any EAS fnumber. For example, local ["1001"] against EAS numbers
        // 1002 then 1001 returns true on the second row, while local ["1001","1002"] returns false
        // without reading the set.
        if(numListXh.size() > 1){
            return false;
        }
        String xhNumber = (String) numListXh.get(0);
        if("FB&BCZL".equals(xhNumber)){
            return true;
        }
        try {
            while (resultList.hasNext()) {
                Row next = resultList.next();
                String easNum = (String) next.get("fnumber");
                if (xhNumber.equals(easNum)) {
                    return true;
                }
            }
        }finally {
            // The finally closes the set on both the match exit and the no-match exit.
            resultList.close();
        }
        return false;
    }
}
