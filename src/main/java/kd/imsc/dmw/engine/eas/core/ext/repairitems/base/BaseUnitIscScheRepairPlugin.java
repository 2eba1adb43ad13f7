/*
 * Binds the shared long-number filter repair to one fixed scheme; all the repair steps live in the
 * base class.
 */
package kd.imsc.dmw.engine.eas.core.ext.repairitems.base;

/**
 * One-click repair of the org unit scheme's long-number filter (the scheme its check plug-in
 * BaseUnitIscScheCheckPlugin checks).
 */
public class BaseUnitIscScheRepairPlugin extends AbstractOrgIscScheRepairPlugin {

    @Override
    protected Long getIscSchemeId() {
        // Same id as UnitOrgIntegratgedRepairPlugin, so both act on one scheme.
        return 654075253068218368L;
    }
}
