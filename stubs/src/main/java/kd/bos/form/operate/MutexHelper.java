package kd.bos.form.operate;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's data mutex: in-memory locks of this process, one per
 * (entity, operation, data id).
 */
public class MutexHelper {
    private static final Set<String> LOCKS = ConcurrentHashMap.newKeySet();

    private MutexHelper() {
    }

    /** Takes the lock; false when it is already held. */
    public static boolean require(String entityKey, String operationKey, String dataObjId) {
        return LOCKS.add(key(entityKey, operationKey, dataObjId));
    }

    /** Releases the lock; false when it was not held. */
    public static boolean release(String entityKey, String operationKey, String dataObjId) {
        return LOCKS.remove(key(entityKey, operationKey, dataObjId));
    }

    private static String key(String entityKey, String operationKey, String dataObjId) {
        return entityKey + "/" + operationKey + "/" + dataObjId;
    }
}
