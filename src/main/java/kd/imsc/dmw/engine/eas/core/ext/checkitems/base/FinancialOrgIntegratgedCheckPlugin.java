/*
 * Gives the shared integration check a fixed scheme id, plus the localized message to report when
 * that scheme is empty and must be preset first.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import kd.bos.dataentity.resource.ResManager;

// 财务组织单元，财务组织对应的数据集成方案
public class FinancialOrgIntegratgedCheckPlugin extends AbstractOrgIntegratgedCheckPlugin {

    @Override
    protected Long getIscSchemeId() {
        return 665859879604538368L;
    }

    @Override
    protected String getErrorMessage() {
        return ResManager.loadKDString("财务组织对应的数据集成方案为空，请先预置数据。",
            "FinancialOrgIntegratgedCheckPlugin_0", "imsc-dmw-platform", new Object[0]);
    }
}
