/*
 * Wraps a link data object as a config; callers build it with build rather than the constructor.
 */
package kd.imsc.dmw.engine.eas.core.config;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The source system link (isc_database_link) a check or a migration reads through.
 */
public class MigrateLinkConf extends AbstractObjConfig {

    private MigrateLinkConf(DynamicObject obj) {
        super(obj);
    }

    /**
     * The only way to create one; the constructor is private.
     */
    public static MigrateLinkConf build(DynamicObject obj) {
        return new MigrateLinkConf(obj);
    }
}
