package kd.bos.context;

/**
 * Stand-in for the platform's request context: who and where the current request runs. The
 * stand-in has one context for all threads (so a task thread sees its starter's); defaults user 1,
 * org 1. Tests change it with the setters, or replace it with set().
 */
public class RequestContext {
    /**
     * One context is shared by every thread here, so a change made on any thread is seen by all.
     * The platform keeps the request context per thread instead.
     */
    private static volatile RequestContext current = new RequestContext();

    private long currUserId = 1L;
    private String userName = "administrator";
    private long orgId = 1L;
    private String tenantId = "tenant";
    private String accountId = "1";
    private String traceId = Long.toHexString(System.nanoTime());
    private String clientFullContextPath = "http://localhost:8080/ierp/";

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }

    public void setClientFullContextPath(String clientFullContextPath) {
        this.clientFullContextPath = clientFullContextPath;
    }
}
