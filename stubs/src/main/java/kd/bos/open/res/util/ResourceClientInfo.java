package kd.bos.open.res.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the platform's open-resource SDK bean of a registered cloud resource application.
 */
public class ResourceClientInfo {
    private final DynamicObject apply;

    ResourceClientInfo(DynamicObject apply) {
        this.apply = apply;
    }

    public String getThirdcode() {
        return apply.getString("thirdcode");
    }

    public String getName() {
        return apply.getString("name");
    }

    public String getPublickey() {
        return apply.getString("publickey");
    }

    public String getBillstatus() {
        return apply.getString("billstatus");
    }

    public String getFileserver() {
        return apply.getString("fileserver");
    }

    public String getTargetaccountid() {
        return apply.getString("targetaccountid");
    }

    public String getPhone() {
        return apply.getString("phone");
    }

    public String getTargeturl() {
        return apply.getString("targeturl");
    }

    public String getTenantid() {
        return apply.getString("tenantid");
    }

    public String getAccountid() {
        return apply.getString("accountid");
    }
}
