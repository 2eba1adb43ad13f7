/*
 * Binds the shared long-number filter repair to one fixed scheme; all the repair steps live in the
 * base class.
 */
package kd.imsc.dmw.engine.eas.core.ext.repairitems.base;

/**
 * One-click repair of the admin org unit scheme's long-number filter (the scheme its check plug-in
 * AdminOrgIscScheCheckPlugin checks).
 */
public class AdminOrgIscScheRepairPlugin extends AbstractOrgIscScheRepairPlugin {

    @Override
    protected Long getIscSchemeId() {
        // Same id as AdminOrgIntegratgedRepairPlugin, so both act on one scheme.
        return 665856009486683136L;
    }
}
