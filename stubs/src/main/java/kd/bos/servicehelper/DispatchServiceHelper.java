package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Stand-in for the platform's micro-service dispatcher. There is one process here, so a service is
 * a plain object kept in a registry by (cloud, app, service name), and a call finds the public
 * method by name and by the count and types of the arguments, and invokes it by reflection.
 * <p>
 * Tests and the stand-in register services with {@link #register}. A service nobody registered is
 * made once, with its no-argument constructor, from its default class: the integration service's
 * ("isc", "iscb", "ISCDataCopyService" / "IscFlowService" / "IscApicService", in {@code kd.bos.isc}),
 * the general ledger's ("fi", "gl", "BalanceService", {@code kd.bos.gl.BalanceService}), the
 * platform's form and import services ("bos", "bos", "FormService" / "importService", in
 * {@code kd.bos.form.plugin.impt}) and the
 * consolidation app's ("fi", "bcm", "ReportPushService", {@code kd.bos.bcm.ReportPushService});
 * any other is the project's own, the class {@code kd.imsc.dmw.mservice.<Service>Impl}.
 * The platform's own services ({@link #invokeBOSService}) are registered under the cloud "bos"
 * and the app "bos", whatever app or form routes the call.
 */
public class DispatchServiceHelper {

    private static final String PROJECT_SERVICE_PACKAGE = "kd.imsc.dmw.mservice.";

    private static final Map<String, String> DEFAULT_CLASSES = Map.of(
            key("isc", "iscb", "ISCDataCopyService"), "kd.bos.isc.ISCDataCopyService",
            key("isc", "iscb", "IscFlowService"), "kd.bos.isc.IscFlowService",
            key("isc", "iscb", "IscApicService"), "kd.bos.isc.IscApicService",
            key("fi", "gl", "BalanceService"), "kd.bos.gl.BalanceService",
            key("bos", "bos", "FormService"), "kd.bos.form.plugin.impt.FormService",
            key("bos", "bos", "importService"), "kd.bos.form.plugin.impt.ImportServiceImpl",
            key("fi", "bcm", "ReportPushService"), "kd.bos.bcm.ReportPushService");

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    private DispatchServiceHelper() {
    }

    /** Registers (or replaces) the service object for (cloud, app, service name). */
    public static void register(String cloud, String app, String serviceName, Object service) {
        SERVICES.put(key(cloud, app, serviceName), service);
    }

    public static Object invokeBizService(String cloud, String app, String serviceName, String methodName,
            Object... args) {
        return invoke(lookup(cloud, app, serviceName), methodName, args);
    }

    public static Object invokeBOSService(String serviceName, String methodName, Object... args) {
        return invokeBizService("bos", "bos", serviceName, methodName, args);
    }

    public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName,
            Object... args) {
        return invokeBOSService(serviceName, methodName, args);
    }

    public static Object invokeBOSServiceByFormId(String formId, String serviceName, String methodName,
            Object... args) {
        return invokeBOSService(serviceName, methodName, args);
    }

    /** The service registered for (cloud, app, service name), else one of its default class. */
    public static Object lookup(String cloud, String app, String serviceName) {
        String key = key(cloud, app, serviceName);
        return SERVICES.computeIfAbsent(key, k -> newService(
                DEFAULT_CLASSES.getOrDefault(k, PROJECT_SERVICE_PACKAGE + serviceName + "Impl"), serviceName));
    }

    private static Object newService(String className, String serviceName) {
        try {
            return Class.forName(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDException(e, new ErrorCode("bos.service.notfound", "No service %s: %s"), serviceName,
                    className);
        }
    }

    private static Object invoke(Object service, String methodName, Object[] args) {
        Object[] actual = args == null ? new Object[0] : args;
        Method method = findMethod(service.getClass(), methodName, actual);
        try {
            return method.invoke(service, actual);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new KDException(cause, new ErrorCode("bos.service.failed", cause.getMessage()));
        } catch (IllegalAccessException e) {
            throw new KDException(e, new ErrorCode("bos.service.failed", e.getMessage()));
        }
    }

    private static Method findMethod(Class<?> type, String methodName, Object[] args) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), args)) {
                return method;
            }
        }
        throw new KDException(new ErrorCode("bos.service.nomethod", "No method %s.%s for %s arguments"),
                type.getName(), methodName, args.length);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i].isPrimitive() ? box(types[i]) : types[i];
            if (args[i] == null ? types[i].isPrimitive() : !t.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> primitive) {
        return java.lang.invoke.MethodType.methodType(primitive).wrap().returnType();
    }

    private static String key(String cloud, String app, String serviceName) {
        return (cloud + "/" + app + "/" + serviceName).toLowerCase(Locale.ROOT);
    }
}
