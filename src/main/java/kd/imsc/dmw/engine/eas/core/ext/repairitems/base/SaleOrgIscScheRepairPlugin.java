/*
 * Binds the shared long-number filter repair to one fixed scheme; all the repair steps live in the
 * base class.
 */
package kd.imsc.dmw.engine.eas.core.ext.repairitems.base;

/**
 * One-click repair of the sales org scheme's long-number filter and the root org's sales role (the
 * scheme its check plug-in SaleOrgIscScheCheckPlugin checks).
 */
public class SaleOrgIscScheRepairPlugin extends AbstractOrgIscScheRepairPlugin {

    @Override
    protected Long getIscSchemeId() {
        // The only id the base class uses to find the scheme it repairs.
        return 704051065670244352L;
    }
}
