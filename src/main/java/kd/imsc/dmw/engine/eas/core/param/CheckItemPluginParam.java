/*
 * Immutable pair handed to one check item plug-in's doExecute; the map reference is stored as
 * given, so later changes by the caller are visible to the plug-in.
 */
package kd.imsc.dmw.engine.eas.core.param;

import java.util.Map;

/**
 * What a check item plug-in runs with: the source link and the item's parameters (variable number
 * to its list of values).
 */
public class CheckItemPluginParam {

    private final Long dbLinkId;

    private final Map<String, Object> varMap;

    public CheckItemPluginParam(Long dbLinkId, Map<String, Object> varMap) {
        this.dbLinkId = dbLinkId;
        this.varMap = varMap;
    }

    public Long getDbLinkId() {
        return dbLinkId;
    }

    public Map<String, Object> getVarMap() {
        return varMap;
    }
}
