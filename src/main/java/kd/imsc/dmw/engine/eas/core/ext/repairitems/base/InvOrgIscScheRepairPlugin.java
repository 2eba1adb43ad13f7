/*
 * Binds the shared long-number filter repair to one fixed scheme; all the repair steps live in the
 * base class.
 */
package kd.imsc.dmw.engine.eas.core.ext.repairitems.base;

/**
 * One-click repair of the inventory org scheme's long-number filter and the root org's inventory
 * role (the scheme its check plug-in InvOrgIscScheCheckPlugin checks).
 */
public class InvOrgIscScheRepairPlugin extends AbstractOrgIscScheRepairPlugin {

    @Override
    protected Long getIscSchemeId() {
        // The only id the base class uses to locate the scheme it repairs.
        return 704105586345809920L;
    }
}
