/*
 * Binds the shared long-number filter repair to one fixed scheme; all the repair steps live in the
 * base class.
 */
package kd.imsc.dmw.engine.eas.core.ext.repairitems.base;

/**
 * One-click repair of the quality org scheme's long-number filter and the root org's quality role
 * (the scheme its check plug-in QuaOrgIscScheCheckPlugin checks).
 */
public class QuaOrgIscScheRepairPlugin extends AbstractOrgIscScheRepairPlugin {

    @Override
    protected Long getIscSchemeId() {
        // The only id the base class uses to find the scheme it repairs.
        return 706251215498934272L;
    }
}
