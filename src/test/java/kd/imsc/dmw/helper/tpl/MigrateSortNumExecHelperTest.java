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
        assertEquals(List.of("a:1:0", "b:2:1", "c:3:2", "d:3:3"), describe(rows));

        // Moving d to 2 pushes every other row at 2 or above up by one.
        helper.updateSequence(rows, 3, 2, "dmw_migratescheme");
        assertEquals(List.of("a:1:0", "b:3:1", "c:4:2", "d:2:3"), describe(rows));

        helper.sortByExecNum(rows, "dmw_migratescheme");
        assertEquals(List.of("a:1:0", "d:2:1", "b:3:2", "c:4:3"), describe(rows));
    }

    private static List<String> describe(DynamicObjectCollection rows) {
        return rows.stream().map(r -> r.getString("name") + ":" + r.getInt("sortnumexec") + ":" + r.getInt("seq"))
                .collect(Collectors.toList());
    }
}
