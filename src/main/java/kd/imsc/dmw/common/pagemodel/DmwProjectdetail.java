/*
 * Collects the property path strings that project detail code passes to query filters and field
 * selectors, so every caller spells each path the same way.
 */
package kd.imsc.dmw.common.pagemodel;

/**
 * Page model of the project detail (dmw_projectdetail): property paths used in filters and
 * selectors. E_ names an entry's property, EF_..._Q an entry field as a query path.
 */
public class DmwProjectdetail {

    /** Id of a row of the collect result entry. */
    public static final String E_collectresultentry_id = "collectresultentry.id";

    /** Report org of a row of the import result entry. */
    public static final String EF_reportorgid2_Q = "importresultentry.reportorgid2";

    /** Data status of a row of the import result entry. */
    public static final String EF_datastatus_Q = "importresultentry.datastatus";

    /**
     * The constructor is private, so only the static constants are ever used.
     */
    private DmwProjectdetail() {
    }
}
