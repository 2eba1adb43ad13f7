package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's event letting a list's plug-ins add filters, drop the main
 * organisation filter and set the order of the rows.
 */
public class SetFilterEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<QFilter> qFilters;
    private QFilter mainOrgQFilter;
    private String orderBy;

    public SetFilterEvent(Object source, List<QFilter> qFilters, QFilter mainOrgQFilter, String orderBy) {
        super(source);
        this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
        this.mainOrgQFilter = mainOrgQFilter;
        this.orderBy = orderBy;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public QFilter getMainOrgQFilter() {
        return mainOrgQFilter;
    }

    public void setMainOrgQFilter(QFilter mainOrgQFilter) {
        this.mainOrgQFilter = mainOrgQFilter;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
