/*
 * Configures the shared scheme filter check with a fixed scheme id, a query for the fixed-FID row
 * of T_ORG_BASEUNIT, and the Longnumber mismatch message.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import kd.bos.dataentity.resource.ResManager;

// 成本中心集成方案，组织集成方案filterValue应为根节点组织
public class CostCentIscScheCheckPlugin extends AbstractOrgIscScheCheckPlugin {

    @Override
    protected void setBaseData() {
        this.iscSchemeId = 742519442348488704L;
        this.sql = "select FID,fnumber,fname_l2,FISCOMPANYORGUNIT, FISSALEORGUNIT ,FISPURCHASEORGUNIT "
            + ",FISSTORAGEORGUNIT ,FISCOSTORGUNIT,FISQUALITYORGUNIT ,FISHRORGUNIT from T_ORG_BASEUNIT" +
            " where fid = '00000000-0000-0000-0000-000000000000CCE7AED4'";
        // The query selects seven role columns, yet all three role fields stay empty, so no role
        // column is named for comparison.
        this.roleTypeEas = "";
        this.roleTypeXh = "";
        this.roleTypeErrMsg = "";
    }

    @Override
    protected String getErrorMessage(String filterValue, String number) {
        return String.format(ResManager.loadKDString("成本中心集成方案(预置_成本中心数据表(EAS-苍穹))过滤条件Longnumber的值(%1$s)没有修改为根节点组织长编码(%2$s)。",
            "CostCentIscScheCheckPlugin_0", "imsc-dmw-platform", new Object[0]), filterValue, number);
    }
}
