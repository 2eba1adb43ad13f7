/*
 * Configures the inventory-organization form of the organization integration-scheme check by
 * filling inherited fields: a fixed scheme ID, a query on T_ORG_BASEUNIT for one fixed FID that
 * reads its FISSTORAGEORGUNIT flag, the two role-type column names, and a localized role-type
 * error text. getErrorMessage formats the filter-mismatch message from the two values it is given.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import kd.bos.dataentity.resource.ResManager;

/**
 * @Desc: 检查内容说明：库存组织集成方案，过滤条件是否只配置了根节点库存组织<br/>
 */
public class InvOrgIscScheCheckPlugin extends AbstractOrgIscScheCheckPlugin {
    @Override
    protected void setBaseData() {
        // 库存组织集成方案ID
        iscSchemeId = 704105586345809920L;
        // 组织单元
        sql = "select FID,fnumber,fname_l2,FISSTORAGEORGUNIT from T_ORG_BASEUNIT where fid = '00000000-0000-0000-0000-000000000000CCE7AED4'";
        // 组织单元
        roleTypeEas = "fisstorageorgunit";
        // 库存组织
        roleTypeXh = "fisinventory";
        String name = ResManager.loadKDString("库存组织", "AbstractOrgIscScheCheckPlugin_10", "imsc-dmw-platform", new Object[]{});
        // The localized role name is passed as the argument for the %s placeholder, so the shared
        // template reads as the inventory case.
        roleTypeErrMsg = ResManager.loadKDString("EAS系统根节点存在%s职能类型但星瀚中不存在。", "AbstractOrgIscScheCheckPlugin_3", "imsc-dmw-platform", name);
    }

    @Override
    protected String getErrorMessage(String filterValue, String number) {
        // Positional %1$s and %2$s fix the slots, so filterValue "01" and number "0001" give
        // "...值(01)...长编码(0001)。" whatever word order a translation uses.
        return String.format(
                ResManager.loadKDString("库存组织集成方案(预置_库存组织(EAS-苍穹))过滤条件Longnumber的值(%1$s)没有修改为根节点组织长编码(%2$s)。", "InvOrgIscScheCheckPlugin_0", "imsc-dmw-platform", new Object[]{}),
                filterValue, number);
    }


}
