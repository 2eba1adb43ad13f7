/*
 * Configures the quality-inspection form of the organization integration-scheme check by setting
 * inherited fields: its own scheme ID, a query on T_ORG_BASEUNIT for one fixed FID that reads
 * FISQUALITYORGUNIT, the column names fisqualityorgunit and fisqc, and a localized role-type error
 * text. getErrorMessage builds the quality-inspection filter-mismatch message.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import kd.bos.dataentity.resource.ResManager;

/**
 * @Desc: 检查内容说明：质检组织集成方案过滤条件是否只配置了根节点质检组织<br/>
 */
public class QuaOrgIscScheCheckPlugin extends AbstractOrgIscScheCheckPlugin {
    @Override
    protected void setBaseData() {
        // 质检组织集成方案ID
        iscSchemeId = 706251215498934272L;
        // 组织单元
        sql = "select FID,fnumber,fname_l2,FISQUALITYORGUNIT from T_ORG_BASEUNIT where fid = '00000000-0000-0000-0000-000000000000CCE7AED4'";
        // 组织单元
        roleTypeEas = "fisqualityorgunit";
        // 质检组织
        roleTypeXh = "fisqc";
        String name = ResManager.loadKDString("质检组织", "AbstractOrgIscScheCheckPlugin_12", "imsc-dmw-platform", new Object[]{});
        // The %s in the shared template is filled with the quality-inspection role name loaded
        // just above.
        roleTypeErrMsg = ResManager.loadKDString("EAS系统根节点存在%s职能类型但星瀚中不存在。", "AbstractOrgIscScheCheckPlugin_3", "imsc-dmw-platform", name);
    }

    @Override
    protected String getErrorMessage(String filterValue, String number) {
        // With filterValue "A" and number "B", the output reads "...值(A)...长编码(B)。", because the
        // indexes bind the first and second arguments.
        return String.format(
                ResManager.loadKDString("质检组织集成方案(预置_质检组织(EAS-苍穹))过滤条件Longnumber的值(%1$s)没有修改为根节点组织长编码(%2$s)。", "QuaOrgIscScheCheckPlugin_0", "imsc-dmw-platform", new Object[]{}),
                filterValue, number);
    }

}
