package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform's saved filter condition (as JSON): its rows, each a field, an
 * operator as QFilter takes it ("=", "!=", ">", "like", "in", ...), the values and how the row
 * joins the rows before it ("and", the default, or "or"). FilterBuilder turns it into a QFilter.
 */
public class FilterCondition {
    private List<FilterRow> filterRow = new ArrayList<>();

    public List<FilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<FilterRow> filterRow) {
        this.filterRow = filterRow;
    }

    /** One row of a filter condition. */
    public static class FilterRow {
        private String fieldName;
        private String compareType;
        private List<Object> value = new ArrayList<>();
        private String logic = "and";

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getCompareType() {
            return compareType;
        }

        public void setCompareType(String compareType) {
            this.compareType = compareType;
        }

        public List<Object> getValue() {
            return value;
        }

        public void setValue(List<Object> value) {
            this.value = value;
        }

        public String getLogic() {
            return logic;
        }

        public void setLogic(String logic) {
            this.logic = logic;
        }
    }
}
