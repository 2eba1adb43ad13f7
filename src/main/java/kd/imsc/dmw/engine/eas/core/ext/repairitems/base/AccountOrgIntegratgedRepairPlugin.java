/*
 * Binds the shared org integration repair to one fixed scheme; all the repair steps live in the
 * base class.
 */
package kd.imsc.dmw.engine.eas.core.ext.repairitems.base;

/**
 * One-click repair of the accounting org integration scheme's root (the scheme its check plug-in
 * AccountOrgIntegratgedCheckPlugin checks).
 */
public class AccountOrgIntegratgedRepairPlugin extends AbstractOrgIntegratgedRepairPlugin {

    @Override
    protected Long getIscSchemeId() {
        // FinanceIscScheRepairPlugin returns the same id, so both act on one scheme.
        return 925412581517178880L;
    }
}
