package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Stand-in for the platform's design-time description of a field of an entity.
 */
public class Field<T> {
    private String id;
    private String key;
    private LocaleString name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }
}
