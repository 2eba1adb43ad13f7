/*
 * Binds the shared long-number filter repair to one fixed scheme; all the repair steps live in the
 * base class.
 */
package kd.imsc.dmw.engine.eas.core.ext.repairitems.base;

/**
 * One-click repair of the accounting org scheme's long-number filter (the scheme its check plug-in
 * FinanceIscScheCheckPlugin checks).
 */
public class FinanceIscScheRepairPlugin extends AbstractOrgIscScheRepairPlugin {

    @Override
    protected Long getIscSchemeId() {
        // Same id as AccountOrgIntegratgedRepairPlugin, so both act on one scheme.
        return 925412581517178880L;
    }
}
