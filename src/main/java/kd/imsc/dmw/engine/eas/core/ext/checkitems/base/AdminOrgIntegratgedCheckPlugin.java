/*
 * Gives the shared integration check a fixed scheme id, plus the localized message to report when
 * that scheme is empty and must be preset first.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import kd.bos.dataentity.resource.ResManager;

// 行政组织单元，行政组织对应的数据集成方案
public class AdminOrgIntegratgedCheckPlugin extends AbstractOrgIntegratgedCheckPlugin {

    @Override
    protected Long getIscSchemeId() {
        return 665856009486683136L;
    }

    @Override
    protected String getErrorMessage() {
        return ResManager.loadKDString("行政组织单元对应的数据集成方案为空，请先预置数据。",
            "AdminOrgIntegratgedCheckPlugin_3", "imsc-dmw-platform", new Object[0]);
    }
}
