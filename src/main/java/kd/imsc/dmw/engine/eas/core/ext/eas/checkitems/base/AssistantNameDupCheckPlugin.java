/*
 * Finds duplicate generic assistant data names, both among rows of the linked source database and
 * against local bos_assistantdata_detail records. The whole check is skipped when that entity's
 * bill parameter turns the name validator on. Otherwise one SQL join brings each row's number,
 * long number, creator org number and group number. queryXhStrData brings the local fields as
 * parallel lists that share one index per record. Each source row is checked against the names of
 * earlier rows, then against the first local record with the same name.
 */
package kd.imsc.dmw.engine.eas.core.ext.eas.checkitems.base;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterReader;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.AbstractCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;
import kd.imsc.dmw.utils.StringUtils;

/**
 * 辅助资料名称重复/辅助资料
 *
 * @see AbstractCheckPlugin
 **/
public class AssistantNameDupCheckPlugin extends AbstractCheckPlugin {

    public AssistantNameDupCheckPlugin() {
        super("bos_assistantdata_detail", "");
    }

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();
        //读取参数“辅助资料名称重复性校验”
        DynamicObject assistParam = ParameterReader.getBillParameter("bos_assistantdata_detail");
        // When assistantnamevalidator is true, the method returns at once with status A, without
        // querying either side or calling buildCheckItemLog.
        boolean isCheck = assistParam.getBoolean("assistantnamevalidator");
        if (isCheck) {
            checkItemLog.setStatus("A");
            return checkItemLog;
        }
        String sql = "select a.fid,a.fnumber,a.fname_l2,a.flongnumber,c.fnumber as orgNum,b.fnumber as typeNum " +
                " from T_BD_GeneralAsstActType as a" +
                " left join T_BD_GeneralAsstActTypeGroup as b on b.fid = a.FGROUPID" +
                " left join T_Org_BaseUnit as c on c.fid = a.FCREATORCOMPANYID";
        IscService service = new IscServiceImpl(param.getDbLinkId());
        DataSet resultList = executePageQuery(service, sql, null);
        Set<String> fieldList = new HashSet<>(2);
        fieldList.add("id");
        fieldList.add("number");
        fieldList.add("name");
        fieldList.add("createorg.number");
        fieldList.add("group.number");
        QFilter filter = QFilter.isNotNull("id");
        // Each key of the returned map holds one list, and entry i of every list comes from the
        // same record, so one index reads id, number, name, org and group together.
        Map<String, List<String>> map = queryXhStrData(fieldList, filter.toArray());
        List<String> xhIdList = map.get("id");
        List<String> xhNumList = map.get("number");
        List<String> xhNameList = map.get("name");
        List<String> xhOrgList = map.get("createorg.number");
        List<String> xhTypeList = map.get("group.number");
        List<String> easNameList = new ArrayList<>(8);
        String errMsg = "";
        String fieldName = ResManager.loadKDString("辅助资料名称", "AssistantNameDupCheckPlugin_0", "imsc-dmw-platform", new Object[]{});
        if (resultList != null) {
            try {
                while (resultList.hasNext()) {
                    Row result = resultList.next();
                    Object easId = result.get("fid");
                    Object easLongNum = result.get("flongnumber");
                    Object easNum = result.get("fnumber");
                    Object easName = result.get("fname_l2");
                    Object easOrg = result.get("orgnum");
                    Object easType = result.get("typenum");
                    //判断星瀚中是否有数据与其相同，如果有则判断其他字段是否相同，判断EAS中有没有与其相同的
                    errMsg = verifyDataDuplicateEas(easNameList, easName.toString(), fieldName);
                    if (StringUtils.isNotEmpty(errMsg)) {
                        buildErrMsg(errMsg);
                        buildFixDataList("A", easId, easNum, easName, errMsg);
                    }
                    // indexOf returns the first local record with this name, so when several local
                    // records share it, only that one is compared.
                    int index = xhNameList.indexOf(easName.toString());
                    if (index != -1) {
                        // Worked example: long number 01!02, name Red, org ORG1 and group T1 give
                        // 01.02RedORG1T1 once '!' becomes '.'. A local record with number 01.02
                        // and the same name, org and group concatenates to the same string, so no
                        // error is raised even though the plain-number form 02RedORG1T1 differs.
                        String tempLongNum = easLongNum.toString().replace('!', '.');
                        String easLongNumValue = tempLongNum + easName + easOrg + easType;
                        String easNumValue = easNum.toString() + easName + easOrg + easType;
                        String xhValue = xhNumList.get(index) + xhNameList.get(index) + xhOrgList.get(index) +
                                xhTypeList.get(index);
                        // A same-named pair is reported only when neither the number-based nor the
                        // long-number-based concatenation equals the local one. In that case the
                        // source row gets an A fix entry and the local record a B entry.
                        if (!easNumValue.equals(xhValue) && !easLongNumValue.equals(xhValue)) {
                            errMsg = ResManager.loadKDString("EAS系统中“%s”与星瀚系统数据重复。",
                                    "AbstractCheckPlugin_1", "imsc-dmw-platform", new Object[]{fieldName});
                            buildErrMsg(errMsg);
                            buildFixDataList("A", easId, easNum, easName, errMsg);
                            buildFixDataList("B", xhIdList.get(index), xhNumList.get(index), xhNameList.get(index), errMsg);
                        }
                    }
                    easNameList.add(easName.toString());

                }
            } finally {
                resultList.close();
            }
        }
        buildCheckItemLog(checkItemLog);
        return checkItemLog;
    }

}
