/*
 * Binds the shared org integration repair to one fixed scheme; all the repair steps live in the
 * base class.
 */
package kd.imsc.dmw.engine.eas.core.ext.repairitems.base;

/**
 * One-click repair of the financial org integration scheme's root (the scheme its check plug-in
 * FinancialOrgIntegratgedCheckPlugin checks).
 */
public class FinancialOrgIntegratgedRepairPlugin extends AbstractOrgIntegratgedRepairPlugin {

    @Override
    protected Long getIscSchemeId() {
        // BosOrgIscScheRepairPlugin returns the same id, so both act on one scheme.
        return 665859879604538368L;
    }
}
