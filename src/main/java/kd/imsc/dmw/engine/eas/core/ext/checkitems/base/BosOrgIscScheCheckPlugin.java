/*
 * Configures the shared scheme filter check for a fixed scheme id. It queries the fixed-FID row
 * with its FISCOMPANYORGUNIT column and pairs that EAS role with the platform field fisaccounting.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import kd.bos.dataentity.resource.ResManager;

// 财务组织集成方案，组织集成方案filterValue应为根节点组织
public class BosOrgIscScheCheckPlugin extends AbstractOrgIscScheCheckPlugin {

    @Override
    protected void setBaseData() {
        this.iscSchemeId = 665859879604538368L;
        this.sql = "select FID,fnumber,fname_l2,FISCOMPANYORGUNIT from T_ORG_BASEUNIT where fid = '00000000-0000-0000-0000-000000000000CCE7AED4'";
        // The column selected in the query is FISCOMPANYORGUNIT, and the role is named here in
        // lowercase, matching how row columns are keyed elsewhere in these checks.
        this.roleTypeEas = "fiscompanyorgunit";
        this.roleTypeXh = "fisaccounting"; // 财务组织填的是fisaccounting字段
        String name = ResManager.loadKDString("财务组织",
            "AbstractOrgIscScheCheckPlugin_8", "imsc-dmw-platform", new Object[0]);
        // The localized name fills the %s, giving a message that names the finance org type.
        this.roleTypeErrMsg = ResManager.loadKDString("EAS系统根节点存在%s职能类型但星瀚中不存在。",
            "AbstractOrgIscScheCheckPlugin_3", "imsc-dmw-platform", name);
    }

    @Override
    protected String getErrorMessage(String filterValue, String number) {
        return String.format(ResManager.loadKDString("财务组织集成方案(预置财务组织（EAS-苍穹）)过滤条件Longnumber的值(%1$s)没有修改为根节点组织长编码(%2$s)。",
            "BosOrgIscScheCheckPlugin_0", "imsc-dmw-platform", new Object[0]), filterValue, number);
    }
}
