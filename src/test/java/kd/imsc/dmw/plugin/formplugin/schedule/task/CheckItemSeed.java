/*
 * Exposes three of CheckItemRun's package-private seeding methods as public static methods, for
 * tests in other packages.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.task;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Public access to {@link CheckItemRun}'s seeding for the check step's tests in other packages.
 */
public final class CheckItemSeed {

    private CheckItemSeed() {
    }

    /** A new source link, and with it the script API the check items query the source through. */
    public static DynamicObject newLink() {
        // Only the link record is handed out, so callers in other packages have no access to
        // source, project or check.
        return CheckItemRun.newLink().link;
    }

    /** A new check item run by the plug-in class. */
    public static DynamicObject item(Class<?> plugin) {
        // Passes straight through to CheckItemRun.item.
        return CheckItemRun.item(plugin);
    }

    /** Saves a platform record under a fixed id, replacing any record of that id. */
    public static DynamicObject fixed(String entity, long id, Map<String, Object> values) {
        // Passes straight through to CheckItemRun.fixed.
        return CheckItemRun.fixed(entity, id, values);
    }
}
