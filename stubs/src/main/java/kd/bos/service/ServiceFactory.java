package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * Stand-in for the platform's service factory: the implementation of a service interface. Tests
 * may {@link #register} their own.
 */
public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>(
            Map.of(ICodeRuleService.class, CodeRuleServiceHelper.SERVICE));

    private ServiceFactory() {
    }

    public static <T> void register(Class<T> type, T service) {
        SERVICES.put(type, service);
    }

    public static <T> T getService(Class<T> type) {
        return type.cast(SERVICES.get(type));
    }
}
