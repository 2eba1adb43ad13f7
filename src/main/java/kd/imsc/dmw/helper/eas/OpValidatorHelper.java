/*
 * Gives validators a duplicate check over one field of an entry collection, building the localized
 * message in a single pass.
 */
package kd.imsc.dmw.helper.eas;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

/**
 * Checks shared by the operation validators.
 */
public class OpValidatorHelper {

    private OpValidatorHelper() {
    }

    /**
     * The rows of the entry whose field repeats the value of an earlier row: one message line per
     * such row, msgTemplate formatted with the earlier row's and the row's number (from 1), e.g.
     * "第1行与第3行重复"; empty when no value repeats. Rows without a value are not compared;
     * reference values are compared by their key.
     */
    public static String judgeEntryDymDup(DynamicObjectCollection entries, String fieldKey, String resKey,
                                          String msgTemplate) {
        // Maps each value to the first row that holds it; putIfAbsent keeps that first row, so
        // every later repeat cites it.
        Map<Object, Integer> firstRowByValue = new HashMap<>(entries.size());
        StringBuilder msg = new StringBuilder();
        // Values A, B, A, A give two lines: (1,3) and (1,4).
        for (int row = 1; row <= entries.size(); row++) {
            Object value = entries.get(row - 1).get(fieldKey);
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            // Null and the empty string count as no value; all other values, 0 included, are
            // compared with equals.
            if (value == null || "".equals(value)) {
                continue;
            }
            Integer firstRow = firstRowByValue.putIfAbsent(value, row);
            if (firstRow != null) {
                if (msg.length() > 0) {
                    msg.append('\n');
                }
                // The earlier row number and the current row number are passed as the template's
                // format arguments.
                msg.append(ResManager.loadKDString(msgTemplate, resKey, "imsc-dmw-platform", firstRow, row));
            }
        }
        return msg.toString();
    }
}
