package kd.bos.open.res.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the platform's open-resource SDK helper: the cloud resource application registered
 * for the current tenant and account (res_pub_thirdapp_apply, the highest version), or null.
 */
public class ResourceClientUtil {

    private ResourceClientUtil() {
    }

    public static ResourceClientInfo findResourceClientInfo() {
        QFilter filter = new QFilter("tenantid", "=", RequestContext.get().getTenantId())
                .and("accountid", "=", RequestContext.get().getAccountId());
        DynamicObjectCollection rows = QueryServiceHelper.query("res_pub_thirdapp_apply",
                "thirdcode,name,publickey,billstatus,fileserver,targetaccountid,phone,targeturl,tenantid,accountid",
                filter.toArray(), "version desc", 1);
        return rows.isEmpty() ? null : new ResourceClientInfo(rows.get(0));
    }
}
