/*
 * Rewrites the link reference of integration records. Both public methods build a filter of the
 * records to change and pass it to relink. relink loads those records, sets each one's link field
 * to the given id and saves them in one call.
 */
package kd.imsc.dmw.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.dmw.consts.IscConst;

/**
 * Points the integration service's sources of source-system data at the chosen database link.
 */
public class IscUtils {

    private static final String DATABASE_LINK = "database_link";

    /**
     * The script APIs and the link each queries.
     */
    private static final String APIC_BY_SCRIPT = "isc_apic_by_script";

    private static final String DATA_SOURCE = "data_source";

    private IscUtils() {
    }

    /**
     * Points every data source (isc_data_source) of the project's source system at the link. The
     * source system is the project form's suffix (dmw_migrateproject_eas: eas), matched against
     * the database type of the link a data source has now.
     */
    public static void updateDatasource(Long dbLinkId, String projectFormId) {
        // The text after the last underscore is the type: "dmw_migrateproject_eas" gives "eas". A
        // form id with no underscore gives the whole id.
        String databaseType = projectFormId.substring(projectFormId.lastIndexOf('_') + 1);
        // The dotted field follows each data source's current link to that link's database type.
        // Only data sources now on a link of that type change.
        QFilter filter = new QFilter(DATABASE_LINK + "." + IscConst.DATABASE_TYPE, "=", databaseType);
        relink(IscConst.ISC_DATA_SOURCE, DATABASE_LINK, filter, dbLinkId);
    }

    /**
     * Points the script APIs (isc_apic_by_script) with these ids at the link (their data source).
     */
    public static void updateDatasourceByApi(List<Long> apiIds, Long linkId) {
        QFilter filter = new QFilter("id", "in", apiIds);
        relink(APIC_BY_SCRIPT, DATA_SOURCE, filter, linkId);
    }

    private static void relink(String entity, String linkField, QFilter filter, Long linkId) {
        // Only id and the link field are loaded, which is all the save needs.
        DynamicObject[] objs = BusinessDataServiceHelper.load(entity, "id," + linkField, filter.toArray());
        // When nothing matches, no save is made.
        if (objs.length == 0) {
            return;
        }
        for (DynamicObject obj : objs) {
            // Setting linkField + "_id" writes the referenced id directly, without loading the
            // link entity.
            obj.set(linkField + "_id", linkId);
        }
        SaveServiceHelper.save(objs);
    }
}
