package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.EntityMetadata;

/**
 * Stand-in for the platform's design-time metadata of a form (read by
 * kd.bos.metadata.dao.MetadataDao): its controls (items) and the entity it is bound to.
 */
public class FormMetadata {
    private final String key;
    private final List<ControlAp<?>> items = new ArrayList<>();
    private EntityMetadata entityMetadata;

    public FormMetadata(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public void bindEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }

    public EntityMetadata getEntityMetadata() {
        return entityMetadata;
    }
}
