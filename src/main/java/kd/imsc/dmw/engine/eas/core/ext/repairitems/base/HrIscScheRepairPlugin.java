/*
 * Binds the shared long-number filter repair to one fixed scheme; all the repair steps live in the
 * base class.
 */
package kd.imsc.dmw.engine.eas.core.ext.repairitems.base;

/**
 * One-click repair of the HR org scheme's long-number filter and the root org's HR role (the
 * scheme its check plug-in HrIscScheCheckPlugin checks).
 */
public class HrIscScheRepairPlugin extends AbstractOrgIscScheRepairPlugin {

    @Override
    protected Long getIscSchemeId() {
        // The only id the base class uses to find the scheme it repairs.
        return 706285287818395648L;
    }
}
