/*
 * Tests how MigrateSortNumExecHelper orders the tree entries of a test form opened as a view. Rows
 * are first ranked and sorted by their default sort numbers, then one row's exec number is
 * changed, then rows are sorted again by exec number. Each step writes sortnumexec and seq in
 * place, so every step starts from the state the one before it left.
 */
package kd.imsc.dmw.helper.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

class MigrateSortNumExecHelperTest {

    @Test
    void schemeSortNumbers() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("dmw_test_sortentry");
        // The helper is built on an opened view, so the rows come from that view's model rather
        // than from a bare object.
        FormView view = FormView.open(parameter);
        DynamicObjectCollection rows = view.getModel().getEntryEntity("treeentryentity");
        String[][] data = {{"c", "02.005"}, {"b", "01.010"}, {"d", "02.005"}, {"a", "01.002"}};
        for (String[] item : data) {
            DynamicObject row = rows.addNew();
            row.set("name", item[0]);
            row.set("sortnumdefault", item[1]);
        }
        MigrateSortNumExecHelper helper = new MigrateSortNumExecHelper(view);

        // Dense rank of the default numbers, rows ordered by it, equal numbers in their old order.
        helper.sortByDefault(rows, "dmw_migratescheme");
        // 01.002 gets rank 1 and 01.010 rank 2, and both 02.005 rows share rank 3; c keeps seq 3
        // ahead of d because c was added first.
        assertEquals(List.of("a:1:1", "b:2:2", "c:3:3", "d:3:4"), describe(rows));

        // Moving d to 2 pushes every other row at 2 or above up by one.
        helper.updateSequence(rows, 3, 2, "dmw_migratescheme");
        assertEquals(List.of("a:1:1", "b:3:2", "c:4:3", "d:2:4"), describe(rows));

        helper.sortByExecNum(rows, "dmw_migratescheme");
        // Sorting by exec number moves d to second place and renumbers seq from 1 to match.
        assertEquals(List.of("a:1:1", "d:2:2", "b:3:3", "c:4:4"), describe(rows));
    }

    private static List<String> describe(DynamicObjectCollection rows) {
        // Each row reads as name:sortnumexec:seq.
        return rows.stream().map(r -> r.getString("name") + ":" + r.getInt("sortnumexec") + ":" + r.getInt("seq"))
                .collect(Collectors.toList());
    }
}
