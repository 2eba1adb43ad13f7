package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's builder of a QFilter from a FilterCondition on an entity: the rows
 * joined in their order; an "in" or "not in" row takes all its values, any other its first.
 */
public class FilterBuilder {
    /**
     * Never read in this stub, so field names reach QFilter unchecked; the platform's builder
     * resolves them through the entity type.
     */
    @SuppressWarnings("unused")
    private final MainEntityType entityType;
    private final FilterCondition filterCondition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition filterCondition) {
        this.entityType = entityType;
        this.filterCondition = filterCondition;
    }

    public void buildFilter() {
        qFilter = null;
        for (FilterCondition.FilterRow row : filterCondition.getFilterRow()) {
            String cp = row.getCompareType().trim().toLowerCase();
            Object value = cp.endsWith("in") ? row.getValue() : row.getValue().isEmpty() ? null : row.getValue().get(0);
            QFilter filter = new QFilter(row.getFieldName(), cp, value);
            if (qFilter == null) {
                qFilter = filter;
            } else if ("or".equalsIgnoreCase(row.getLogic())) {
                qFilter.or(filter);
            } else {
                qFilter.and(filter);
            }
        }
    }

    /** The filter built, null when the condition has no rows. */
    public QFilter getQFilter() {
        return qFilter;
    }
}
