/*
 * Configures the shared scheme filter check for a fixed scheme id. It pairs the EAS role column
 * fiscompanyorgunit with the platform field fisbankroll and supplies the Longnumber mismatch
 * message.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import kd.bos.dataentity.resource.ResManager;

// 资金组织集成方案，资金组织集成方案filterValue应为根节点组织
public class BankOrgIscScheCheckPlugin extends AbstractOrgIscScheCheckPlugin {

    @Override
    protected void setBaseData() {
        this.iscSchemeId = 1747739770123208704L;
        this.sql = "select FID,fnumber,fname_l2,FISCOMPANYORGUNIT, FISSALEORGUNIT ,FISPURCHASEORGUNIT "
            + ",FISSTORAGEORGUNIT ,FISCOSTORGUNIT,FISQUALITYORGUNIT ,FISHRORGUNIT from T_ORG_BASEUNIT" +
            " where fid = '00000000-0000-0000-0000-000000000000CCE7AED4'";
        // The query also selects six other role columns, but only fiscompanyorgunit is named as
        // the EAS role to compare.
        this.roleTypeEas = "fiscompanyorgunit";
        this.roleTypeXh = "fisbankroll";// 资金组织单元填的是fisbankroll字段
        String name = ResManager.loadKDString("财务组织(资金组织)",
            "AbstractOrgIscScheCheckPlugin_7", "imsc-dmw-platform", new Object[0]);
        // The localized org-type name is passed as the format argument, so the %s in the message
        // is filled before it is stored.
        this.roleTypeErrMsg = ResManager.loadKDString("EAS系统根节点存在%s职能类型但星瀚中不存在。",
            "AbstractOrgIscScheCheckPlugin_3", "imsc-dmw-platform", name);
    }

    @Override
    protected String getErrorMessage(String filterValue, String number) {
        return String.format(ResManager.loadKDString("资金组织集成方案(预置_资金组织(EAS-苍穹))过滤条件Longnumber的值(%1$s)没有修改为根节点组织长编码(%2$s)。",
            "BankOrgIscScheCheckPlugin_0", "imsc-dmw-platform", new Object[0]), filterValue, number);
    }
}
