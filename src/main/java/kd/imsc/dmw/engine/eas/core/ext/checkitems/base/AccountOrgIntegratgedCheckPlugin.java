/*
 * Runs the organisation tree-settings check against one fixed integration scheme id, and supplies
 * the message reported when that scheme record is missing.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import kd.bos.dataentity.resource.ResManager;

public class AccountOrgIntegratgedCheckPlugin extends AbstractOrgIntegratgedCheckPlugin {
    @Override
    protected Long getIscSchemeId() {
        return 925412581517178880L;
    }

    @Override
    protected String getErrorMessage() {
        return ResManager.loadKDString("财务组织（核算组织）对应的数据集成方案为空，请先预置数据。",
                "AccountOrgIntegratgedCheckPlugin_0", "imsc-dmw-platform");
    }
}
