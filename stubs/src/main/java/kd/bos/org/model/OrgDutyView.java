package kd.bos.org.model;

import java.util.Map;

/**
 * Stand-in for the platform's place of an org in one org view: its parent and its properties
 * there (such as "isctrlunit").
 */
public class OrgDutyView {
    private final long parentId;
    private Map<String, Object> propertyMap;

    public OrgDutyView(long parentId) {
        this.parentId = parentId;
    }

    public long getParentId() {
        return parentId;
    }

    public Map<String, Object> getPropertyMap() {
        return propertyMap;
    }

    public void setPropertyMap(Map<String, Object> propertyMap) {
        this.propertyMap = propertyMap;
    }
}
