/*
 * Tests OpValidatorHelper.judgeEntryDymDup on entry rows of the test form, where each row's name
 * field is compared and every repeat is reported against the row where its value first appeared.
 */
package kd.imsc.dmw.helper.eas;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;

class OpValidatorHelperTest {

    /**
     * %1$s takes the first row number and %2$s the repeating one, both counted from 1.
     */
    private static final String TEMPLATE = "第%1$s行与第%2$s行重复";

    @Test
    void duplicateRowsAreNamedWithTheFirstRow() {
        // a sits in rows 1, 3 and 6 and b in rows 2 and 5; lines follow the later row's order,
        // joined by newlines, and the blank row 4 is not reported.
        assertEquals("第1行与第3行重复\n第2行与第5行重复\n第1行与第6行重复",
                OpValidatorHelper.judgeEntryDymDup(entries("a", "b", "a", "", "b", "a"), "name", "k", TEMPLATE));
        // Two null names are not reported as duplicates, so the result is empty.
        assertEquals("", OpValidatorHelper.judgeEntryDymDup(entries("a", "b", null, null), "name", "k", TEMPLATE));
    }

    private static DynamicObjectCollection entries(String... names) {
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType("dmw_test_sortentry"));
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("treeentryentity");
        for (String name : names) {
            rows.addNew().set("name", name);
        }
        return rows;
    }
}
