package kd.bos.servicehelper.coderule;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the platform's code rules: each entity has one rule, its number in capitals and a
 * six-digit sequence counted in this process ({@code DMW_IGNORELOG_EAS-000001}, ...).
 */
public class CodeRuleServiceHelper {
    private static final Map<String, AtomicLong> SEQUENCES = new ConcurrentHashMap<>();

    /** The rule as a service ({@link kd.bos.service.ServiceFactory} hands it out). */
    public static final ICodeRuleService SERVICE = CodeRuleServiceHelper::getNumber;

    private CodeRuleServiceHelper() {
    }

    /**
     * Ignores dataObject and orgId, so the number never depends on the org or on field values, as
     * a platform code rule can.
     */
    public static String getNumber(String entityNumber, DynamicObject dataObject, String orgId) {
        long next = SEQUENCES.computeIfAbsent(entityNumber, k -> new AtomicLong()).incrementAndGet();
        return String.format("%s-%06d", entityNumber.toUpperCase(Locale.ROOT), next);
    }
}
