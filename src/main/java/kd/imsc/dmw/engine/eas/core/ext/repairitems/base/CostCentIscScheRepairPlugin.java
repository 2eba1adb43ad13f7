/*
 * Binds the shared long-number filter repair to one fixed scheme; all the repair steps live in the
 * base class.
 */
package kd.imsc.dmw.engine.eas.core.ext.repairitems.base;

/**
 * One-click repair of the cost center scheme's long-number filter (the scheme its check plug-in
 * CostCentIscScheCheckPlugin checks).
 */
public class CostCentIscScheRepairPlugin extends AbstractOrgIscScheRepairPlugin {

    @Override
    protected Long getIscSchemeId() {
        // The only id the base class uses to find the scheme it repairs.
        return 742519442348488704L;
    }
}
