package kd.bos.web;

/**
 * Stand-in for the platform's dispatcher as the web package offers it: the same registry as
 * {@link kd.bos.servicehelper.DispatchServiceHelper}.
 */
public class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static Object invokeBOSServiceByFormId(String formId, String serviceName, String methodName,
            Object... args) {
        return kd.bos.servicehelper.DispatchServiceHelper.invokeBOSServiceByFormId(formId, serviceName, methodName,
                args);
    }
}
