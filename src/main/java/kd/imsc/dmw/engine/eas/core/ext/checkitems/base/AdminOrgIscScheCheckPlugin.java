/*
 * Configures the shared scheme filter check with a fixed scheme id and a query for the fixed-FID
 * row of T_ORG_BASEUNIT. It builds the message reported when the scheme's Longnumber filter value
 * differs from the expected long number.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import kd.bos.dataentity.resource.ResManager;

// 行政组织单元集成方案，行政组织单元集成方案filterValue应为根节点组织
public class AdminOrgIscScheCheckPlugin extends AbstractOrgIscScheCheckPlugin {

    @Override
    protected void setBaseData() {
        this.iscSchemeId = 665856009486683136L;
        this.sql = "select FID,fnumber,fname_l2 from T_ORG_BASEUNIT where fid = '00000000-0000-0000-0000-000000000000CCE7AED4'";
        // The three role fields are empty strings, and the query selects no role column, only FID,
        // number and name.
        this.roleTypeEas = "";
        this.roleTypeXh = "";
        this.roleTypeErrMsg = "";
    }

    @Override
    protected String getErrorMessage(String filterValue, String number) {
        return String.format(ResManager.loadKDString("行政组织集成方案(预置_行政组织单元(EAS-苍穹))过滤条件Longnumber的值(%1$s)没有修改为根节点组织长编码(%2$s)。",
            "AdminOrgIscScheCheckPlugin_2", "imsc-dmw-platform", new Object[0]), filterValue, number);
    }
}
