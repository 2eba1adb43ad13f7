/*
 * Repairs a data integration scheme stored as isc_data_copy, whose id each subclass supplies, so
 * that it builds a tree rooted at the source system's root organization. The root number is read
 * from the source database through getRootNodeNum, written into the scheme's parent and root
 * criteria fields, and saved through the save operation. The response is status A with one
 * success, or status B with one failure and a detail message when the scheme is gone, no root
 * number is found or the save fails.
 */
package kd.imsc.dmw.engine.eas.core.ext.repairitems.base;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.model.RepairResponse;
import kd.imsc.dmw.engine.eas.core.param.RepairPluginParam;
import kd.imsc.dmw.engine.eas.core.plugin.ICheckRepairPlugin;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.OperationUtils;

public abstract class AbstractOrgIntegratgedRepairPlugin implements ICheckRepairPlugin {

    private final static String ROOT_NUM = "rootNum";

    private final static String ERR_MSG = "errMsg";

    /**
     * Selects the number of the organization unit with this fixed id; the result feeds ROOT_NUM.
     */
    private static final String SQL = "select FNUMBER  from T_ORG_BaseUnit where FID='00000000-0000-0000-0000-000000000000CCE7AED4'";

    /**
     * 获取对应的数据集成方案id
     */
    protected abstract Long getIscSchemeId();

    /**
     * 从源系统查询根组织编码
     */
    protected Map<String, String> getRootNodeNum(Long dbLinkId) {
        // Each returned row overwrites ROOT_NUM, so the last row wins; no rows leave the map
        // without ROOT_NUM, which doExecute treats as failure. The base version never stores
        // ERR_MSG.
        Map<String,String> resultMap = new HashMap<>(2);
        IscService service = new IscServiceImpl(dbLinkId);
        Object iscDataResult = service.executeQuerySql(SQL,1000L);
        List<Map<String, Object>> resultList = (List<Map<String, Object>>)iscDataResult;
        if(CollectionUtils.isNotEmpty(resultList)){
            for(Map<String, Object> employee : resultList){
                String rootNumber = (String) employee.get("fnumber");
                resultMap.put(ROOT_NUM,rootNumber);
            }
        }
        return resultMap;
    }

    @Override
    public RepairResponse doExecute(RepairPluginParam param) {
        RepairResponse repairResponse = new RepairResponse();
        DynamicObject iscDataCopy = BusinessDataServiceHelper.loadSingle(getIscSchemeId(), "isc_data_copy");
        // 其有可能会被删除
        if (iscDataCopy == null) {
            repairResponse.setStauts("B");
            repairResponse.setFailCount(1L);
            repairResponse.setDetail(ResManager.loadKDString("找不到对应的数据集成方案，可能已被删除。",
                    "AbstractOrgIntegratgedRepairPlugin_0", "imsc-dmw-platform"));
            return repairResponse;
        }
        Map<String, String> resultMap = getRootNodeNum(param.getDbLinkId());
        // Detail comes from ERR_MSG, which is absent unless an overriding getRootNodeNum stores
        // one.
        if (resultMap.get(ROOT_NUM) == null) {
            repairResponse.setStauts("B");
            repairResponse.setDetail(resultMap.get(ERR_MSG));
            repairResponse.setFailCount(1L);
            return repairResponse;
        }

        // 设置相关字段值
        iscDataCopy.set("parent_field","parent");
        iscDataCopy.set("default_root_parent","");
        // Root criteria is a number match, e.g. root number 100 gives number=100.
        iscDataCopy.set("root_node_creteria","number=" + resultMap.get(ROOT_NUM));
        OperationResult operationResult = OperationUtils
                .OperateSingleDynamic("save", "isc_data_copy", iscDataCopy);
        if (operationResult.isSuccess()) {
            repairResponse.setStauts("A");
            repairResponse.setSuccessCount(1L);
        } else {
            // The save operation's error details become the response detail.
            String errMsg = CommonUtils.getErrDetail(operationResult);
            repairResponse.setDetail(errMsg);
            repairResponse.setStauts("B");
            repairResponse.setFailCount(1L);
        }
        return repairResponse;
    }
}
