package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Stand-in for the platform's reference field property (metadata type "ref X"): its value is a
 * data entity of X, stored as X's key in column f&lt;name&gt;id.
 */
public class BasedataProp extends DynamicProperty {
    private final String baseEntityId;

    public BasedataProp(String baseEntityId) {
        super("ref");
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
