package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the platform's multi-select reference property (metadata type "mulref X"): its
 * rows hold "pkid" and the reference "fbasedataid" (to X), stored in table &lt;owner table&gt;_&lt;name&gt;.
 */
public class MulBasedataProp extends DynamicCollectionProperty {
    private final String baseEntityId;

    public MulBasedataProp(String baseEntityId, DynamicObjectType itemType) {
        super("mulref", itemType);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
