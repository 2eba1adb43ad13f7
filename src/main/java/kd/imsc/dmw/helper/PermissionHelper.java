/*
 * Checks the current user's function permissions through the platform permission service. Both
 * public methods end in the private hasPermission, which asks about the user of the current
 * request. checkPermission takes the app from the form view and turns a refusal into a business
 * exception with a localized message.
 */
package kd.imsc.dmw.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imsc.dmw.utils.StringUtil;

/**
 * The current user's function permissions on the app's entities.
 */
public class PermissionHelper {

    private static final String APP_ID = "dmw";

    private PermissionHelper() {
    }

    /**
     * Whether the current user holds the permission item on the entity.
     */
    public static boolean hasPermission(String entityNumber, String permItemId) {
        return hasPermission(APP_ID, entityNumber, permItemId);
    }

    /**
     * Throws, with a message naming the entity and the item, when the current user does not hold
     * the permission item on the entity. The app is the view's, or this app's without a view.
     */
    public static void checkPermission(IFormView view, String entityNumber, String permItemId) {
        // A null view, or a view whose show parameter has no app id, falls back to APP_ID.
        String appId = view == null ? null : view.getFormShowParameter().getAppId();
        if (hasPermission(StringUtil.isEmpty(appId) ? APP_ID : appId, entityNumber, permItemId)) {
            return;
        }
        // The display name is looked up only on refusal; without one the message shows the entity
        // number.
        LocaleString entityName = MetadataServiceHelper.getDataEntityType(entityNumber).getDisplayName();
        throw new KDBizException(String.format(ResManager.loadKDString("无“%1$s”的权限（权限项：%2$s），请联系管理员。",
                "PermissionHelper_0", "imsc-dmw-platform"),
                entityName == null ? entityNumber : entityName.toString(), permItemId));
    }

    private static boolean hasPermission(String appId, String entityNumber, String permItemId) {
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId, entityNumber,
                permItemId);
    }
}
