package kd.bos.metadata.entity;

/**
 * Stand-in for the platform's design-time metadata of an entity (read by
 * kd.bos.metadata.dao.MetadataDao): the entity it describes.
 */
public class EntityMetadata {
    private final String key;

    public EntityMetadata(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
