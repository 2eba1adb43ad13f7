/*
 * Builds the stock filters the forms reuse. Each call makes a new filter, so chaining conditions
 * onto one filter never alters another caller's.
 */
package kd.imsc.dmw.utils;

import kd.bos.orm.query.QFilter;

/**
 * The filters the forms use again and again; each call gives a new filter, free to extend.
 */
public class QFilterUtils {

    private QFilterUtils() {
    }

    public static QFilter getIdEqFilter(Long id) {
        return new QFilter("id", "=", id);
    }

    /** Enabled data (enable = "1"). */
    public static QFilter getEnableQFilter() {
        return new QFilter("enable", "=", "1");
    }

    /** True for every stored row. */
    public static QFilter getAllDataQFilter() {
        // Every stored row has an id, so this test lets every row through.
        return QFilter.isNotNull("id");
    }

    /** Audited data (status = "C"). */
    public static QFilter getAuditedQfilter() {
        return new QFilter("status", "=", "C");
    }
}
