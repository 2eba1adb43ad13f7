/*
 * Configures the shared scheme filter check for a fixed scheme id. It queries the fixed-FID row
 * with its FISHRORGUNIT column, pairs that EAS role with the platform field fishr, and supplies
 * the message for a Longnumber filter that differs from the expected long number.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import kd.bos.dataentity.resource.ResManager;

public class HrIscScheCheckPlugin extends AbstractOrgIscScheCheckPlugin {
    @Override
    protected void setBaseData() {
        this.iscSchemeId = 706285287818395648L;
        this.sql = "select FID,fnumber,fname_l2,FISHRORGUNIT from T_ORG_BASEUNIT where fid = '00000000-0000-0000-0000-000000000000CCE7AED4'";
        // The EAS role key is the lowercase form of the FISHRORGUNIT column selected above.
        this.roleTypeEas = "fishrorgunit";
        this.roleTypeXh = "fishr";
        String name = ResManager.loadKDString("HR组织",
                "AbstractOrgIscScheCheckPlugin_9", "imsc-dmw-platform", new Object[0]);
        // The localized name "HR组织" fills the %s, so the stored message names the HR org type.
        this.roleTypeErrMsg = ResManager.loadKDString("EAS系统根节点存在%s职能类型但星瀚中不存在。",
                "AbstractOrgIscScheCheckPlugin_3", "imsc-dmw-platform", name);
    }


    @Override
    protected String getErrorMessage(String filterValue, String number) {
        // Unlike the other scheme messages, this one quotes the values with Chinese quotation
        // marks, and the filter value and long number fill %1$s and %2$s in that order.
        return String.format(ResManager.loadKDString("HR组织集成方案“预置_HR组织(EAS_苍穹)”过滤条件Longnumber的值“%1$s”没有修改为根节点组织长编码“%2$s”。",
                "HrIscScheCheckPlugin_0", "imsc-dmw-platform", new Object[0]), filterValue, number);

    }
}
