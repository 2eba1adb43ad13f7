/*
 * Binds the shared long-number filter repair to one fixed scheme; all the repair steps live in the
 * base class.
 */
package kd.imsc.dmw.engine.eas.core.ext.repairitems.base;

/**
 * One-click repair of the financial org scheme's long-number filter and the root org's accounting
 * role (the scheme its check plug-in BosOrgIscScheCheckPlugin checks).
 */
public class BosOrgIscScheRepairPlugin extends AbstractOrgIscScheRepairPlugin {

    @Override
    protected Long getIscSchemeId() {
        // Same id as FinancialOrgIntegratgedRepairPlugin, so both repairs act on one scheme.
        return 665859879604538368L;
    }
}
