/*
 * Only setView is abstract; every event method has an empty default, so a plug-in overrides just
 * the ones it handles and the rest do nothing.
 */
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;

/**
 * Stand-in for the platform's form plug-in: the life-cycle and user-action events a view sends to
 * the plug-ins of its form, in the order the platform sends them.
 */
public interface IFormPlugin {
    void setView(IFormView view);

    default void getEntityType(GetEntityTypeEventArgs e) {
    }

    default void preOpenForm(PreOpenFormEventArgs e) {
    }

    default void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
    }

    default void registerListener(EventObject e) {
    }

    default void initialize() {
    }

    default void onGetControl(OnGetControlArgs e) {
    }

    default void afterCreateNewData(EventObject e) {
    }

    default void afterLoadData(EventObject e) {
    }

    default void afterCopyData(EventObject e) {
    }

    default void beforeBindData(EventObject e) {
    }

    default void afterBindData(EventObject e) {
    }

    default void propertyChanged(PropertyChangedArgs e) {
    }

    default void beforeClick(BeforeClickEvent e) {
    }

    default void click(EventObject e) {
    }

    default void beforeItemClick(BeforeItemClickEvent e) {
    }

    default void itemClick(ItemClickEvent e) {
    }

    default void beforeDoOperation(BeforeDoOperationEventArgs e) {
    }

    default void afterDoOperation(AfterDoOperationEventArgs e) {
    }

    default void confirmCallBack(MessageBoxClosedEvent e) {
    }

    default void closedCallBack(ClosedCallBackEvent e) {
    }

    default void beforeClosed(BeforeClosedEvent e) {
    }

    default void pageRelease(EventObject e) {
    }
}
