/*
 * Keeps the execution numbers of a scheme's object entry rows in step with their order on the
 * form. sortByDefault ranks the default numbers into execution numbers and then calls
 * sortByExecNum. sortByExecNum reorders the rows, renumbers seq and refreshes the entry on the
 * view. updateSequence renumbers the rows around one edited row and refreshes the view the same
 * way. For the guide's project, sortByDefault and updateSequence hand the work to
 * MigrateUserGuideProjectHelper instead. The helper holds only the view whose model and entry it
 * updates.
 */
package kd.imsc.dmw.helper.tpl;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.imsc.dmw.plugin.validator.DmwSchemeSubValidator;

/**
 * The execution sort numbers (sortnumexec) of the object entry (treeentryentity) of a migration
 * scheme ("dmw_migratescheme") or of the migration guide's project ("dmw_migrateproject"), whose
 * rows also carry default sort numbers (sortnumdefault).
 */
public class MigrateSortNumExecHelper {

    /**
     * Key of the entry that is redrawn on the view after each change.
     */
    private static final String ENTRY = "treeentryentity";

    private static final String PROJECT = "dmw_migrateproject";

    private static final String SORT_NUM_EXEC = "sortnumexec";

    private static final String SORT_NUM_DEFAULT = "sortnumdefault";

    private final IFormView view;

    public MigrateSortNumExecHelper(IFormView view) {
        this.view = view;
    }

    /**
     * Orders the rows by execution number (rows with equal numbers keep their order) and numbers
     * their seq from 1 in that order, as the scheme's submit validators do.
     */
    public void sortByExecNum(DynamicObjectCollection entryEntity, String type) {
        // The sort runs on an ordered stream, so it is stable: rows with the same execution number
        // stay in their current order.
        List<DynamicObject> rows = entryEntity.stream()
                .sorted(Comparator.comparing(row -> row.getInt(SORT_NUM_EXEC)))
                .collect(Collectors.toList());
        // The collection is refilled in place rather than replaced, so the model's own entry
        // carries the new order.
        entryEntity.clear();
        entryEntity.addAll(rows);
        for (int i = 0; i < entryEntity.size(); i++) {
            // seq follows the new order: rows with execution numbers 3, 1, 2 are moved so the rows
            // with 1, 2, 3 get seq 1, 2, 3.
            entryEntity.get(i).set("seq", i + 1);
        }
        // The entry cache is updated before the entry is redrawn, so the view shows the new
        // values.
        view.getModel().updateEntryCache(entryEntity);
        view.updateView(ENTRY);
    }

    /**
     * Gives each row the rank of its default number as execution number (dense, from 1: defaults
     * 2, 2, 7 give 1, 1, 2) and orders the rows by it; the guide's project does so through its
     * scope entries.
     */
    public void sortByDefault(DynamicObjectCollection entryEntity, String type) {
        if (PROJECT.equals(type)) {
            MigrateUserGuideProjectHelper.sortScopeEntryByDefault(view, entryEntity);
            return;
        }
        // Defaults are compared as numbers, so 10 sorts after 9, not before it as text would.
        List<DynamicObject> rows = entryEntity.stream()
                .sorted(Comparator.comparing(row -> new BigDecimal(row.getString(SORT_NUM_DEFAULT))))
                .collect(Collectors.toList());
        int sortNum = 0;
        String previous = null;
        for (DynamicObject row : rows) {
            String defaultNum = row.getString(SORT_NUM_DEFAULT);
            // A new rank starts only where the default text differs from the previous row's, so
            // equal defaults share a rank.
            if (!defaultNum.equals(previous)) {
                sortNum++;
                previous = defaultNum;
            }
            row.set(SORT_NUM_EXEC, sortNum);
        }
        // Reorders and renumbers the rows by the ranks just set, then refreshes the view.
        sortByExecNum(entryEntity, type);
    }

    /**
     * Gives the row at index row the execution number sortNumExec and makes room for it: every
     * other row at that number or above moves up by one (others at 1, 2, 3, 4 and 3 give 1, 2, 4,
     * 5); the guide's project does so through its scope entries.
     */
    public void updateSequence(DynamicObjectCollection entryEntity, int row, int sortNumExec, String type) {
        DynamicObject selected = entryEntity.get(row);
        if (PROJECT.equals(type)) {
            MigrateUserGuideProjectHelper.updateProjectSequence(view, entryEntity,
                    selected.getDynamicObject("migrateobject").getPkValue(), sortNumExec);
            return;
        }
        for (DynamicObject entry : entryEntity) {
            int current = entry.getInt(SORT_NUM_EXEC);
            // The selected row is skipped by identity, so it is not shifted along with the others
            // before it takes its new number.
            if (entry != selected && current >= sortNumExec) {
                entry.set(SORT_NUM_EXEC, current + 1);
            }
        }
        selected.set(SORT_NUM_EXEC, sortNumExec);
        view.getModel().updateEntryCache(entryEntity);
        view.updateView(ENTRY);
    }

    /**
     * The objects whose dependencies run later: object name to the names of its dependencies with
     * a higher execution number (as the scheme's submit validator finds them).
     */
    public static Map<String, List<String>> getErrorSequenceMap(DynamicObjectCollection entryEntity, String type) {
        return new DmwSchemeSubValidator().getErrorSequenceMap(entryEntity);
    }
}
