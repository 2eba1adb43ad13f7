/*
 * Builds and saves migration modules, objects and schemes for tests through the business-data and
 * save service helpers, returning each saved record's primary key so later calls can refer to it.
 * Every form id is a base name plus the source kind suffix, so a module, its objects and a scheme
 * must all be made with the same kind to point at one another. One process-wide counter gives
 * every record a distinct number and name.
 */
package kd.imsc.dmw.plugin.formplugin.tpl;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Test data of the migration templates: enabled, audited modules and objects of one source kind
 * (eas, nc, ecc) and schemes holding objects, each with a number of its own.
 */
public final class MigrateObjectTestData {

    /**
     * Seeded from the clock modulo one million, so separate runs against the same database are
     * unlikely to reuse numbers. Within one run, incrementAndGet keeps values distinct even across
     * threads.
     */
    private static final AtomicLong SEQ = new AtomicLong(System.nanoTime() % 1_000_000L);

    private MigrateObjectTestData() {
    }

    /** A unique text, for numbers and names. */
    public static String unique(String prefix) {
        // For example, prefix "M" with the counter at 4711 gives "M4712". Each call advances the
        // counter, so two calls in one run never return the same text.
        return prefix + SEQ.incrementAndGet();
    }

    /** A module with that sort number. */
    public static long module(String kind, String sortNum) {
        DynamicObject module = BusinessDataServiceHelper.newDynamicObject("dmw_migratemodule_" + kind);
        module.set("number", unique("M"));
        module.set("name", unique("module"));
        module.set("sortnum", sortNum);
        module.set("enable", "1");
        module.set("status", "C");
        return save(module);
    }

    /** An object of the module supporting the modes (A initial, B full), depending on the objects relys. */
    public static long object(String kind, long moduleId, int sortNum, String name, String modes, Long... relys) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject("dmw_migrateobject_" + kind);
        object.set("number", unique("O"));
        object.set("name", name);
        object.set("group_id", moduleId);
        object.set("sortnum", sortNum);
        object.set("enable", "1");
        object.set("status", "C");
        // The modes text is only tested with contains, so "A,B" sets both flags and a text holding
        // neither letter sets neither.
        object.set("issupportinit", modes.contains("A"));
        object.set("issupportall", modes.contains("B"));
        DynamicObjectCollection rows = object.getDynamicObjectCollection("easobjectrelys");
        // Each dependency becomes one row of the relies entry, holding the referenced object's id.
        // With no relys the entry stays empty.
        for (Long rely : relys) {
            rows.addNew().set("fbasedataid_id", rely);
        }
        return save(object);
    }

    /** A saved scheme of the modes holding the objects, each with its default and execution number. */
    public static long scheme(String kind, String modes, Object[]... objectDefaultExec) {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("dmw_migratescheme_" + kind);
        scheme.set("number", unique("S"));
        scheme.set("name", unique("scheme"));
        // Schemes are saved in status A, whereas modules and objects are saved with status C.
        scheme.set("status", "A");
        scheme.set("migrationmodel", modes);
        DynamicObjectCollection rows = scheme.getDynamicObjectCollection("treeentryentity");
        // Each item is read by position: [0] is the object id, [1] the default sort number text
        // and [2] the execution number. A shorter array throws ArrayIndexOutOfBoundsException.
        for (Object[] item : objectDefaultExec) {
            DynamicObject row = rows.addNew();
            row.set("migrateobject_id", item[0]);
            row.set("sortnumdefault", item[1]);
            row.set("sortnumexec", item[2]);
        }
        return save(scheme);
    }

    private static long save(DynamicObject data) {
        SaveServiceHelper.save(new DynamicObject[]{data});
        // The key is read only after the save. The cast throws if the key is not a Long.
        return (Long) data.getPkValue();
    }
}
