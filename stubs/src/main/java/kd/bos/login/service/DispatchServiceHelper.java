package kd.bos.login.service;

/**
 * Stand-in for the platform's dispatcher as the login package offers it: the same registry as
 * {@link kd.bos.servicehelper.DispatchServiceHelper}.
 */
public class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static Object invokeBOSService(String serviceName, String methodName, Object... args) {
        return kd.bos.servicehelper.DispatchServiceHelper.invokeBOSService(serviceName, methodName, args);
    }

    public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName,
            Object... args) {
        return kd.bos.servicehelper.DispatchServiceHelper.invokeBOSServiceByAppId(appId, serviceName, methodName,
                args);
    }
}
