/*
 * Configures the purchasing-organization form of the organization integration-scheme check by
 * setting inherited fields: its own scheme ID, a query on T_ORG_BASEUNIT for one fixed FID that
 * reads FISPURCHASEORGUNIT, the column names fispurchaseorgunit and fispurchase, and a localized
 * role-type error text. getErrorMessage builds the purchasing filter-mismatch message.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import kd.bos.dataentity.resource.ResManager;

/**
 * @Desc: 检查内容说明：采购组织集成方案，过滤条件是否只配置了根节点采购组织单元<br/>
 */
public class PurOrgIscScheCheckPlugin extends AbstractOrgIscScheCheckPlugin {
    @Override
    protected void setBaseData() {
        // 采购组织集成方案ID
        iscSchemeId = 703380275127674880L;
        // 组织单元
        sql = "select FID,fnumber,fname_l2,FISPURCHASEORGUNIT from T_ORG_BASEUNIT where fid = '00000000-0000-0000-0000-000000000000CCE7AED4'";
        // 组织单元
        roleTypeEas = "fispurchaseorgunit";
        // 采购组织
        roleTypeXh = "fispurchase";
        String name = ResManager.loadKDString("采购组织", "AbstractOrgIscScheCheckPlugin_11", "imsc-dmw-platform", new Object[]{});
        // Reuses the shared template key AbstractOrgIscScheCheckPlugin_3 and fills its %s with the
        // purchasing role name.
        roleTypeErrMsg = ResManager.loadKDString("EAS系统根节点存在%s职能类型但星瀚中不存在。", "AbstractOrgIscScheCheckPlugin_3", "imsc-dmw-platform", name);
    }

    @Override
    protected String getErrorMessage(String filterValue, String number) {
        // The filter value fills %1$s and the root long number fills %2$s; swapping the arguments
        // would swap them in the message.
        return String.format(
                ResManager.loadKDString("采购组织集成方案(预置_采购组织单元(EAS-苍穹))过滤条件Longnumber的值(%1$s)没有修改为根节点组织长编码(%2$s)。", "PurOrgIscScheCheckPlugin_0", "imsc-dmw-platform", new Object[]{}),
                filterValue, number);
    }

}
