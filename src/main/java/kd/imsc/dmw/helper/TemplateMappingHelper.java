/*
 * Looks up platform business objects by form number for import templates.
 */
package kd.imsc.dmw.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.dmw.consts.EntityConst;

/**
 * The business objects an import template can bring data into.
 */
public class TemplateMappingHelper {

    private TemplateMappingHelper() {
    }

    /**
     * The business object (bos_entityobject) with this form id: its id, number and name; null when
     * there is none, so nothing can be imported into it.
     */
    public static DynamicObject getImportTargetDyByFormId(String formId) {
        // queryOne returns one matching row with only these three fields, or null when none
        // matches.
        return QueryServiceHelper.queryOne(EntityConst.BOS_ENTITYOBJECT, "id,number,name",
                new QFilter("number", "=", formId).toArray());
    }
}
