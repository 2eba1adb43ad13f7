/*
 * Binds the shared org integration repair to one fixed scheme; all the repair steps live in the
 * base class.
 */
package kd.imsc.dmw.engine.eas.core.ext.repairitems.base;

/**
 * One-click repair of the org unit integration scheme's root (the scheme its check plug-in
 * UnitOrgIntegratgedCheckPlugin checks).
 */
public class UnitOrgIntegratgedRepairPlugin extends AbstractOrgIntegratgedRepairPlugin {

    @Override
    protected Long getIscSchemeId() {
        // BaseUnitIscScheRepairPlugin returns the same id, so both act on one scheme.
        return 654075253068218368L;
    }
}
