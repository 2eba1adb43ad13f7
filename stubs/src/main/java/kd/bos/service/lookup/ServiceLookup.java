package kd.bos.service.lookup;

/**
 * Stand-in for the platform's service lookup. Every app runs in this one process, so every app id
 * is deployed and is served by itself.
 */
public class ServiceLookup {

    private ServiceLookup() {
    }

    public static String getServiceAppId(String appId) {
        return appId;
    }

    public static boolean hasDeployedAppId(String appId) {
        return true;
    }
}
