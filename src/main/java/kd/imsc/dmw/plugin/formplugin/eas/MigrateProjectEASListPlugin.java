/*
 * Sends users from the migration project list to the guide form in two cases. The first is when
 * the list opens and no project with a non-null number exists. The second is when the tblnew
 * toolbar item is clicked, and there the default action is cancelled. Both paths use
 * openGuidePage, which opens the guide form in a new main tab.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.imsc.dmw.utils.QueryServiceHelperUtils;

public class MigrateProjectEASListPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, beforeItemClick would not receive tblnew clicks.
        addItemClickListeners("tblnew");
    }

    /**
     * @Description //列表打开时判断，不存在迁移项目就转向导页面
     */
    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        // The check runs each time the list data is created, so the guide opens on every list open
        // until some project has a number.
        boolean isExist = this.judgeIsExistProject();
        if (!isExist) {
            this.openGuidePage();
        }
    }

    /**
     * @Description //点击新增时转向导页面，并取消原操作
     */
    @Override
    public void beforeItemClick(final BeforeItemClickEvent evt) {
        super.itemClick(evt);
        final String operationKey = evt.getItemKey();
        if ("tblnew".equals(operationKey)) {
            this.openGuidePage();
            // Cancelling the event stops the default new-record form, so only the guide opens.
            evt.setCancel(true);
        }
    }

    /**
     * @Description //判断迁移项目是否存在
     */
    private boolean judgeIsExistProject() {

        // Any record whose number is not null counts as an existing project.
        final QFilter qFilter = QFilter.isNotNull("number");
        return QueryServiceHelperUtils.exists("dmw_migrateproject_eas", qFilter.toArray());
    }

    /**
     * @Description //打开迁移向导表单
     */
    private void openGuidePage() {
        final FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The page id joins this list's page id with the guide form id, so every open from the
        // same list uses the same id.
        showParameter.setPageId(this.getView().getPageId() + "dmw_guidance_eas");
        showParameter.setFormId("dmw_guidance_eas");
        this.getView().showForm(showParameter);
    }

}
