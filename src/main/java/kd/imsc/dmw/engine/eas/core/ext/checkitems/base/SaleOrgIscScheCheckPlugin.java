/*
 * Configures the sales-organization form of the organization integration-scheme check by setting
 * inherited fields: its own scheme ID, a query on T_ORG_BASEUNIT for one fixed FID that reads
 * FISSALEORGUNIT, the column names fissaleorgunit and fissale, and a localized role-type error
 * text. getErrorMessage builds the sales filter-mismatch message.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import kd.bos.dataentity.resource.ResManager;

/**
 * @Desc: 检查内容说明：销售组织集成方案，过滤条件是否只配置了根节点销售组织<br/>
 */
public class SaleOrgIscScheCheckPlugin extends AbstractOrgIscScheCheckPlugin {
    @Override
    protected void setBaseData() {
        // 销售组织集成方案ID
        iscSchemeId = 704051065670244352L;
        // 组织单元
        sql = "select FID,fnumber,fname_l2,FISSALEORGUNIT from T_ORG_BASEUNIT where fid = '00000000-0000-0000-0000-000000000000CCE7AED4'";
        // 组织单元
        roleTypeEas = "fissaleorgunit";
        // 销售组织
        roleTypeXh = "fissale";
        String name = ResManager.loadKDString("销售组织", "AbstractOrgIscScheCheckPlugin_13", "imsc-dmw-platform", new Object[]{});
        // The sales role name fills the %s of the template that the other organization checks also
        // use.
        roleTypeErrMsg = ResManager.loadKDString("EAS系统根节点存在%s职能类型但星瀚中不存在。", "AbstractOrgIscScheCheckPlugin_3", "imsc-dmw-platform", name);
    }

    @Override
    protected String getErrorMessage(String filterValue, String number) {
        // The format is applied after localization, so each translation must keep both %1$s and
        // %2$s for the two values to appear.
        return String.format(
                ResManager.loadKDString("销售组织集成方案(预置_销售组织(EAS-苍穹))过滤条件Longnumber的值(%1$s)没有修改为根节点组织长编码(%2$s)。", "SaleOrgIscScheCheckPlugin_0", "imsc-dmw-platform", new Object[]{}),
                filterValue, number);
    }

}
