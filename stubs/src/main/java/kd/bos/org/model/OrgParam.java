package kd.bos.org.model;

import java.util.Map;

/**
 * Stand-in for the platform's org to add or update: its id and its place in each org view (by the
 * view's number).
 */
public class OrgParam {
    private long id;
    private Map<String, OrgDutyView> multiViewMap;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Map<String, OrgDutyView> getMultiViewMap() {
        return multiViewMap;
    }

    public void setMultiViewMap(Map<String, OrgDutyView> multiViewMap) {
        this.multiViewMap = multiViewMap;
    }
}
