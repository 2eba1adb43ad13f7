package kd.bos.isc;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.isc.util.except.IscBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the integration service's API service ("isc", "iscb", "IscApicService"). A script
 * API ({@code isc_apic_by_script}, found by its number) queries its data source, the database link
 * in its {@code data_source} field: {@link #invokeScriptApi2} runs the "sql" of the parameters
 * (at most "limit" rows) on that link's source database ({@link SourceDatabase}) and returns the
 * rows as maps with lower-case keys.
 */
public class IscApicService {

    public List<Map<String, Object>> invokeScriptApi2(String apiNumber, Map<String, Object> params, Object options) {
        DynamicObject api = BusinessDataServiceHelper.loadSingle("isc_apic_by_script", "id,number,data_source",
                new QFilter[]{new QFilter("number", "=", apiNumber)});
        if (api == null || api.getDynamicObject("data_source") == null) {
            throw new IscBizException("The script API " + apiNumber + " has no data source");
        }
        DynamicObject link = BusinessDataServiceHelper.loadSingle(api.getDynamicObject("data_source").getPkValue(),
                "isc_database_link");
        Object limit = params.get("limit");
        try {
            return SourceDatabase.query(link.getString("number"), (String) params.get("sql"), null,
                    limit == null ? 0 : ((Number) limit).longValue());
        } catch (SQLException e) {
            throw new IscBizException(e.getMessage());
        }
    }
}
