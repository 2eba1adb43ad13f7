package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/**
 * Stand-in for the platform's form view: the open page that plug-ins read and drive (model,
 * controls, page cache, messages, forms shown, operations).
 */
public interface IFormView {
    String getPageId();

    String getFormId();

    IDataModel getModel();

    IPageCache getPageCache();

    <T extends FormShowParameter> T getFormShowParameter();

    IFormView getParentView();

    IFormView getViewNoPlugin(String pageId);

    <T extends Control> T getControl(String key);

    Control getRootControl();

    <T> T getService(Class<T> type);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setStatus(kd.bos.bill.OperationStatus status);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void createControlIndex(List<Control> controls);

    void showMessage(String msg);

    void showTipNotification(String msg);

    void showErrorNotification(String msg);

    void showSuccessNotification(String msg);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
        Map<Integer, String> btnNameMaps);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types,
        ConfirmCallBackListener listener);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types,
        ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types,
        ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps, String customValue);

    void showForm(FormShowParameter parameter);

    OperationResult invokeOperation(String operateKey);

    void returnDataToParent(Object data);

    void close();

    void activate();

    void sendFormAction(IFormView view);

    void openUrl(String url);

    void download(String url);

    void previewAttachment(Map<String, Object> attachment);
}
