/*
 * Refuses to open the dmw_easbalance bill form unless the current user holds the query permission
 * item for app "dmw". preOpenForm cancels the open and gives a localized cancel message, so the
 * form is never shown.
 */
package kd.imsc.dmw.plugin.formplugin.checkdata;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imsc.imbd.formplugin.AbstractImbdBillPlugin;

/**
 * EAS科目余额查看单据插件
 */
public class EasBalanceDetailEditPlugin extends AbstractImbdBillPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        long currUserId = RequestContext.get().getCurrUserId();
        // The check is by user id only, with no organization, so it is not limited to any org.
        boolean hasPermResult = PermissionServiceHelper.checkPermission(currUserId,
                "dmw", "dmw_easbalance", "47150e89000000ac");
        if (!hasPermResult) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("无“EAS科目余额”的“查询”权限，请联系管理员。","EasBalanceDetailEditPlugin_0", "imsc-dmw-platform"));
        }

    }


}
