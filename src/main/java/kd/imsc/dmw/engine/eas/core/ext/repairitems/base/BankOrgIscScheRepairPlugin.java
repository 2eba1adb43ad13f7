/*
 * Binds the shared long-number filter repair to one fixed scheme; all the repair steps live in the
 * base class.
 */
package kd.imsc.dmw.engine.eas.core.ext.repairitems.base;

/**
 * One-click repair of the bank org scheme's long-number filter and the root org's bank role (the
 * scheme its check plug-in BankOrgIscScheCheckPlugin checks).
 */
public class BankOrgIscScheRepairPlugin extends AbstractOrgIscScheRepairPlugin {

    @Override
    protected Long getIscSchemeId() {
        // The only id the base class uses to find the scheme it repairs.
        return 1747739770123208704L;
    }
}
