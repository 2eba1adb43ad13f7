/*
 * Repairs an organization data integration scheme using values a prior check left in the check
 * log's parameter map: rootNum and missRoleType. The scheme's long-number filter rows get rootNum
 * as their fixed value and the scheme is saved; then, if missRoleType is set, that field is set to
 * "1" on the root organization in bos_org and saved. Any save exception ends with status B and the
 * exception message; a missing scheme or parameter map gives status B with a generic message, and
 * success gives status A with one success.
 */
package kd.imsc.dmw.engine.eas.core.ext.repairitems.base;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.model.RepairResponse;
import kd.imsc.dmw.engine.eas.core.param.RepairPluginParam;
import kd.imsc.dmw.engine.eas.core.plugin.ICheckRepairPlugin;
import kd.imsc.dmw.utils.BusinessDataServiceHelperUtils;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.StringUtils;

/**
 * 组织集成方案一键修复
 */
public abstract class AbstractOrgIscScheRepairPlugin implements ICheckRepairPlugin {

    private static final Log logger = LogFactory.getLog(AbstractOrgIscScheRepairPlugin.class);

    /**
     * 获取对应的数据集成方案id
     */
    protected abstract Long getIscSchemeId();

    @Override
    public RepairResponse doExecute(RepairPluginParam param) {
        RepairResponse repairResponse = new RepairResponse();
        CheckItemLog checkItemLog = param.getCheckItemLog();
        Map<String, Object> paramMap = checkItemLog.getParamMap();
        // A null map is tolerated here; absent keys yield null.
        String rootNumber = paramMap == null ? null : (String)paramMap.get("rootNum");
        String missRoleType = paramMap == null ? null : (String)paramMap.get("missRoleType");
        DynamicObject iscDataCopy = BusinessDataServiceHelperUtils.loadSingle(getIscSchemeId(), "isc_data_copy");
        // Both the scheme and the parameter map are required; otherwise control falls to the
        // generic failure at the end.
        if(iscDataCopy != null && !CommonUtils.isNull(paramMap)){
            // 修改数据集成根节点属性
            DynamicObjectCollection filterEntries = iscDataCopy.getDynamicObjectCollection("filter_entries");
            for (DynamicObject filterEntry : filterEntries) {
                String filterColumn = filterEntry.getString("filter_column");
                // Both column spellings match case-insensitively, and every matching row is
                // updated, with null if rootNum was absent.
                if("flongnumber".equalsIgnoreCase(filterColumn) || "longnumber".equalsIgnoreCase(filterColumn) ){
                    filterEntry.set("filter_value_fixed",rootNumber);
                }
            }
            try {
                // The scheme is saved first, so if the later organization save fails the filter
                // change is already stored.
                SaveServiceHelper.save(new DynamicObject[] { iscDataCopy });
            } catch (Exception e) {
                logger.error(e);
                repairResponse.setStauts("B");
                repairResponse.setFailCount(1L);
                repairResponse.setDetail(e.getMessage());
                return repairResponse;
            }
            if(StringUtils.isNotEmpty(missRoleType)){
                // 为根组织补上缺少的职能属性
                long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
                QFilter orgFilter = new QFilter("id", "=", rootOrgId);
                // missRoleType is used as a bos_org field name, so it must name a property of that
                // entity for the select and the set to work.
                DynamicObject bosOrg = BusinessDataServiceHelperUtils.loadSingle("bos_org", "id,number,"+ missRoleType, new QFilter[] { orgFilter });
                // 设置相关属性值
                bosOrg.set(missRoleType,"1");
                try {
                    SaveServiceHelper.save(new DynamicObject[] { bosOrg });
                } catch (Exception e) {
                    logger.error(e);
                    repairResponse.setStauts("B");
                    repairResponse.setFailCount(1L);
                    repairResponse.setDetail(e.getMessage());
                    return repairResponse;
                }
            }
            repairResponse.setStauts("A");
            repairResponse.setSuccessCount(1L);
            return repairResponse;
        }
        repairResponse.setStauts("B");
        repairResponse.setFailCount(1L);
        repairResponse.setDetail(ResManager.loadKDString("找不到对应集成方案或该错误暂不支持一键修复。",
                "AbstractOrgIscScheRepairPlugin_0", "imsc-dmw-platform"));
        return repairResponse;
    }
}
