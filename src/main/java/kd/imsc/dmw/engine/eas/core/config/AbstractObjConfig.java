/*
 * Base for configs built from one data object: subclasses hand the object to the constructor and
 * read it back through getObj or getObjId.
 */
package kd.imsc.dmw.engine.eas.core.config;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A configuration read from one data object: the object itself and its id.
 */
public abstract class AbstractObjConfig {

    private final DynamicObject obj;

    protected AbstractObjConfig(DynamicObject obj) {
        this.obj = obj;
    }

    public DynamicObject getObj() {
        return obj;
    }

    /**
     * The object's primary key; null when there is no object.
     */
    public Long getObjId() {
        // The cast requires the object's primary key to be a Long.
        return obj == null ? null : (Long) obj.getPkValue();
    }
}
