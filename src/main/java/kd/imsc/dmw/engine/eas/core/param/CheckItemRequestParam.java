/*
 * Immutable pair a check processor receives; the list of check item ids is kept by reference, so
 * its order and any duplicates are exactly the caller's.
 */
package kd.imsc.dmw.engine.eas.core.param;

import java.util.List;

/**
 * The check items of one check run and the source link they read from.
 */
public class CheckItemRequestParam extends AbstractRequestParam {

    private final List<Long> migrateCheckItem;

    private final Long dbLinkId;

    public CheckItemRequestParam(List<Long> migrateCheckItem, Long dbLinkId) {
        this.migrateCheckItem = migrateCheckItem;
        this.dbLinkId = dbLinkId;
    }

    public List<Long> getMigrateCheckItem() {
        return migrateCheckItem;
    }

    public Long getDbLinkId() {
        return dbLinkId;
    }
}
