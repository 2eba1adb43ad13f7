/*
 * Supplies the organization-unit scheme ID and a localized empty-scheme message to the inherited
 * organization integration check through two overrides.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import kd.bos.dataentity.resource.ResManager;

/**
 * @Desc: 检查内容说明：组织单元配置数据集成方案<br/>
 */
public class UnitOrgIntegratgedCheckPlugin extends AbstractOrgIntegratgedCheckPlugin {
    @Override
    protected Long getIscSchemeId() {
        return 654075253068218368L;
    }

    @Override
    protected String getErrorMessage() {
        return ResManager.loadKDString("组织单元对应的数据集成方案为空，请先预置数据。", "UnitOrgIntegratgedCheckPlugin_0", "imsc-dmw-platform", new Object[]{});
    }
}
