/*
 * Binds the shared org integration repair to one fixed scheme; all the repair steps live in the
 * base class.
 */
package kd.imsc.dmw.engine.eas.core.ext.repairitems.base;

/**
 * One-click repair of the admin org unit integration scheme's root (the scheme its check plug-in
 * AdminOrgIntegratgedCheckPlugin checks).
 */
public class AdminOrgIntegratgedRepairPlugin extends AbstractOrgIntegratgedRepairPlugin {

    @Override
    protected Long getIscSchemeId() {
        // AdminOrgIscScheRepairPlugin returns the same id, so both act on one scheme.
        return 665856009486683136L;
    }
}
