/*
 * Bundle handed to the migration actions: the entry ids are turned into a set, while the
 * old-status map is kept as given, keyed by entry id.
 */
package kd.imsc.dmw.engine.eas.core.param;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The project entries of one migration run, the source link and the entries' statuses from before
 * the run.
 */
public class MigrateRequestParam extends AbstractRequestParam {

    private final HashSet<Long> migrateEntryIdSet;

    private final Long migrateDataLink;

    private final Map<Long, Object> migOldStatus;

    public MigrateRequestParam(List<Long> migrateEntryIds, Long migrateDataLink, Map<Long, Object> migOldStatus) {
        // Copying into a HashSet drops duplicate entry ids and the list's order; a null list
        // throws NullPointerException here.
        this.migrateEntryIdSet = new HashSet<>(migrateEntryIds);
        this.migrateDataLink = migrateDataLink;
        this.migOldStatus = migOldStatus;
    }

    public HashSet<Long> getMigrateEntryIdSet() {
        return migrateEntryIdSet;
    }

    public Long getMigrateDataLink() {
        return migrateDataLink;
    }

    public Map<Long, Object> getMigOldStatus() {
        return migOldStatus;
    }
}
