package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.permission.api.HasPermOrgResult;

/**
 * Stand-in for the platform's permission service: every user holds every permission item of
 * every entity in every org, unless a test denied it with {@link #deny} (undone by
 * {@link #grant} or {@link #grantAll}).
 */
public class PermissionServiceHelper {
    private static final Set<String> DENIED = ConcurrentHashMap.newKeySet();

    private PermissionServiceHelper() {
    }

    /** Denies the permission item of the entity to every user, in every org. */
    public static void deny(String entityNumber, String permItemId) {
        DENIED.add(key(entityNumber, permItemId));
    }

    public static void grant(String entityNumber, String permItemId) {
        DENIED.remove(key(entityNumber, permItemId));
    }

    public static void grantAll() {
        DENIED.clear();
    }

    public static boolean checkPermission(long userId, String appId, String entityNumber, String permItemId) {
        // The user and app are ignored, and the org in the overload below too: only the deny set
        // decides. The platform's check depends on what the given user has been granted.
        return !DENIED.contains(key(entityNumber, permItemId));
    }

    /** 1 when granted, 0 when denied. */
    public static int checkPermission(long userId, long orgId, String appId, String entityNumber,
            String permItemId) {
        return checkPermission(userId, appId, entityNumber, permItemId) ? 1 : 0;
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNumber,
            String permItemId) {
        return new HasPermOrgResult(checkPermission(userId, appId, entityNumber, permItemId), new ArrayList<>());
    }

    private static String key(String entityNumber, String permItemId) {
        return entityNumber + "/" + permItemId;
    }
}
