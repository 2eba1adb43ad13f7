/*
 * Gathers rows per form id as they are read; the LinkedHashMap keeps form ids in first-seen order,
 * and each form's rows stay in the order they were added.
 */
package kd.imsc.dmw.engine.multiimport.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The rows read from an import file, by form id: each row maps a header text to its cell text.
 */
public class AllEntityDataInfoModel {

    private final Map<String, List<Map<String, String>>> entityDataMap = new LinkedHashMap<>(16);

    /**
     * 添加一行数据
     *
     * @param formId 单据标识
     * @param row    表头文字到单元格文字
     */
    public void addRow(String formId, Map<String, String> row) {
        // The first row of a form creates its list, and later rows append to it, so duplicate rows
        // are kept.
        entityDataMap.computeIfAbsent(formId, k -> new ArrayList<>(16)).add(row);
    }

    public Map<String, List<Map<String, String>>> getEntityDataMap() {
        return entityDataMap;
    }
}
