package kd.bos.entity.datamodel.events;

import kd.bos.entity.MainEntityType;

/**
 * Stand-in for the platform's event letting plug-ins replace the form's entity type.
 */
public class GetEntityTypeEventArgs {
    private MainEntityType originalEntityType;
    private MainEntityType newEntityType;

    public GetEntityTypeEventArgs(MainEntityType originalEntityType) {
        this.originalEntityType = originalEntityType;
    }

    public MainEntityType getOriginalEntityType() {
        return originalEntityType;
    }

    public MainEntityType getNewEntityType() {
        return newEntityType;
    }

    public void setNewEntityType(MainEntityType newEntityType) {
        this.newEntityType = newEntityType;
    }
}
