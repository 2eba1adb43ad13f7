package kd.bos.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the platform's parameter reader. Parameters are rows of the stand-in table
 * {@code bos_billparameter} (formid, name, value as text); the parameter of a form is a data
 * entity holding each of its rows' values by name (a parameter without a row reads as null, so
 * false).
 */
public class ParameterReader {

    private ParameterReader() {
    }

    public static DynamicObject getBillParameter(String formId) {
        DynamicObject parameter = new DynamicObject(new DynamicObjectType(formId));
        for (DynamicObject row : QueryServiceHelper.query("bos_billparameter", "name,value",
                new QFilter[]{new QFilter("formid", "=", formId)})) {
            parameter.set(row.getString("name"), row.getString("value"));
        }
        return parameter;
    }
}
