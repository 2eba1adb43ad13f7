/*
 * Manages the one ISC database link record numbered IMSC_EAS_MIGRATE, which EAS data migration
 * uses, from a form that edits its connection fields. On new data the record is read and its
 * fields are copied into the model, or only a default name is set if it is absent. The model field
 * dblink then decides which buttons are enabled and whether the fields are locked. A successful
 * save rereads the record, locks the fields, and may call the remote deployConnection service and
 * then the deploy operation. Modify asks for confirmation before unlocking the fields. Test
 * connection writes state S or F back to the record, and the data-center picker gets its choices
 * over HTTP from the EAS server the form points at.
 */
package kd.imsc.dmw.plugin.formplugin.checkdata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.isc.util.misc.NetUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.errorcode.DmwBizException;
import kd.imsc.dmw.helper.migwizard.MigrationWizardHelper;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.DynamicObjectUtils;
import kd.imsc.dmw.utils.StringUtil;
import kd.imsc.imbd.formplugin.AbstractImbdDymicPlugin;

public class EasDbLinkFormPlugin extends AbstractImbdDymicPlugin {
    /** 选择数据中心 */
    private static final String SELECT_DC = "select_dc";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // click() has cases only for data_center, btndblinktest, iscdeploy and isclinkmanual, so
        // the other two registered keys fall through its switch.
        this.addClickListeners("data_center", "btnsavelink", "btnmodifylink", "btndblinktest", "iscdeploy",
            "isclinkmanual");
    }

    /**
     * 查询当前数据库连接参数，绑定到界面上。
     * 
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The lookup uses a fixed number, so every form instance reads and writes the same single
        // record; a null result means nothing has been saved yet.
        DynamicObject linkDynObj = loadDatabaseLink();
        if (linkDynObj != null) {
            loadDataByIscDatabaseLink(linkDynObj);
        } else {
            // 不存在设值默认名称
            getView().getModel().setValue("linkname",
                ResManager.loadKDString("实施服务云EAS数据迁移专用", "EasDbLinkFormPlugin_8", "imsc-dmw-platform", new Object[0]));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        /**
         * 如果没有查到数据库连接参数，则允许输入。
         */
        DynamicObject dbLink = (DynamicObject)this.getModel().getValue("dblink");
        // With no dblink, only save is enabled and the fields are editable; once a link exists the
        // fields stay read-only until modifyLink runs.
        boolean isDataNull = dbLink == null;
        this.getView().setEnable(!isDataNull, "btnmodifylink", "btndblinktest");
        this.getView().setEnable(isDataNull, "btnsavelink");
        this.setLinkFieldEnable(isDataNull);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Only a Yes result for the confirm raised under id btnmodifylink unlocks the fields; any
        // other result or callback id leaves the form as it is.
        if ("btnmodifylink".equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
            this.modifyLink();
        }
    }

    /**
     * 选择数据中心返回事件
     *
     * @param evt 回调事件参数Evt
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String action = evt.getActionId();
        Object data = evt.getReturnData();
        // The picker's return map is read only for its datacenter key, and return data that is not
        // a Map is ignored.
        if (action.equals(SELECT_DC) && (data instanceof Map)) {
            this.getModel().setValue("data_center", ((Map)data).get("datacenter"));
        }
    }

    /**
     * 关闭前处理事件，如果是执行向导跳转过来的，关闭时跳转到向导执行页面。
     *
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String sourcPage = CommonUtils.getStringCustomParamValue(this.getView(), "sourcePage");
        // When the form was opened with sourcePage set to dmw_balancecheckguide, the guide is
        // reopened as a new main tab in the parent view, and the parent's pending action is pushed
        // so the tab appears.
        if ("dmw_balancecheckguide".equals(sourcPage)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setFormId("dmw_balancecheckguide");
            showParameter.setStatus(OperationStatus.ADDNEW);
            this.getView().getParentView().showForm(showParameter);
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    /**
     * 属性值改变事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read, so in a multi-row change the later
        // values are not checked.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (name) {
            // 当ip地址为 点分十进制形式时，自动填充 http协议。
            case "server_ip":
                String serverIp = StringUtil.toString(newValue);
                if (!StringUtil.isEmpty(serverIp) && Pattern.matches("\\d+\\.\\d+\\.\\d+\\.\\d+", serverIp)) {
                    this.getModel().setValue("http_protocal", "http");
                }
                break;
            case "http_protocal":
                if ("http".equals(newValue)) {
                    this.getView()
                        .showMessage(ResManager.loadKDString("http是不安全协议，使用该协议在网络上传输数据时可能发生信息泄露，请慎重评估相关风险。",
                            "EasDbLinkFormPlugin_7", "imsc-dmw-platform", new Object[0]));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 按钮点击事件
     * 
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            case "data_center":
                // 选择数据中心按钮
                HashMap<String, Object> paramMap = new HashMap(1);
                DynamicObject dataEntity = this.getView().getModel().getDataEntity();
                String ip = dataEntity.getString("server_ip");
                String port = dataEntity.getString("server_port");
                String protocal = dataEntity.getString("http_protocal");
                paramMap.put("dc_list", getDataCenterList(protocal, ip, port));
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("isc_datacenter_list");
                showParameter.setCustomParams(paramMap);
                showParameter.setCaption(
                    ResManager.loadKDString("数据中心列表", "EasDbLinkFormPlugin_1", "imsc-dmw-platform", new Object[0]));
                // The callback id SELECT_DC is what closedCallBack matches to copy the chosen data
                // center back.
                showParameter.setCloseCallBack(new CloseCallBack(this, SELECT_DC));
                showParameter.setShowClose(true);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(showParameter);
                break;
            case "btndblinktest":
                // 测试连接按钮
                this.dbLinkTestClick();
                break;
            case "iscdeploy":
                // ISC部署手册
                MigrationWizardHelper.openWebsite(this.getView(), "https://community.example/article/14039");
                break;
            case "isclinkmanual":
                // ISC连接器使用手册
                MigrationWizardHelper.openWebsite(this.getView(), "https://community.example/article/14205");
                break;
        }
    }

    /**
     * 保存、修改、部署操作后，处理按钮状态和提示信息。
     * 
     * @param event
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        FormOperate op = (FormOperate)event.getSource();
        String opKey = op.getOperateKey();
        if ("save".equals(opKey)) {
            // 不显示操作默认提示信息
            event.getOperationResult().setShowMessage(false);
            if (event.getOperationResult().isSuccess()) {
                this.setLinkFieldEnable(false);
                // The record is reread by its fixed number so that dblink holds the primary key of
                // the persisted row, which later test and modify steps depend on.
                DynamicObject dataBaseLinkDynObj = loadDatabaseLink();
                this.getView().getModel().setValue("dblink", dataBaseLinkDynObj.getPkValue());
                this.getView().setEnable(false, "btnsavelink");
                this.getView().setEnable(true, "btnmodifylink", "btndblinktest");
                this.getView()
                    .showSuccessNotification(ResManager.loadKDString("保存成功。", "EasDbLinkFormPlugin_2", "imsc-dmw-platform", new Object[0]));
                // 连接未部署或连接状态非成功时，保存后部署连接
                boolean isDeploy = !"Y".equals(DynamicObjectUtils.getString(dataBaseLinkDynObj, "deploy_state"))
                    || !"S".equals(DynamicObjectUtils.getString(dataBaseLinkDynObj, "state"));
                if (isDeploy) {
                    Map<String, Object> request = new HashMap<>(4);
                    // The platform URL sent to the service has localhost swapped for this
                    // machine's address, so the URL handed over does not name localhost.
                    request.put("ierpUrl", UrlService.getDomainContextUrl().replace("localhost", NetUtil.getLocalAddress()));
                    request.put("number", dataBaseLinkDynObj.getString("number"));
                    // The admin password is taken from the form field adminpassword, not from the
                    // link record.
                    request.put("password", this.getModel().getValue("adminpassword"));
                    request.put("permissionMode", "PUBLIC");
                    Map<String, Object> result = (Map<String, Object>)DispatchServiceHelper.invokeBizService("isc", "iscb",
                        "ISCDataCopyService", "deployConnection", new Object[] {request});
                    // The deploy operation is invoked only after the remote service reports
                    // success, and its result comes back to the deploy branch below; on failure
                    // the service message is shown.
                    boolean success = (Boolean)result.get("success");
                    if (!success) {
                        this.getView()
                            .showErrorNotification(String.format(
                                ResManager.loadKDString("EAS部署失败：%s", "MigrateUserguideEASFormPlugin_3", "imsc-dmw-platform", new Object[0]),
                                result.get("message")));
                    } else {
                        this.getView().invokeOperation("deploy");
                    }
                }
            } else {
                // 按钮事件失败的提示信息
                this.getView().showTipNotification(CommonUtils.getErrDetail(event.getOperationResult()));
            }
        } else if ("modify".equals(opKey)) {
            // When a link already exists the user must confirm first, and confirmCallBack then
            // calls modifyLink; with no link the fields unlock at once.
            if (this.getView().getModel().getValue("dblink") != null) {
                String msg = ResManager.loadKDString("修改当前连接配置会影响其他EAS数据迁移和EAS科目余额关联的连接配置，请谨慎确认是否修改？",
                    "EasDbLinkFormPlugin_0", "imsc-dmw-platform", new Object[0]);
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("btnmodifylink"));
                return;
            }
            modifyLink();
        }else if("deploy".equals(opKey)){
            // The deploy operation's default message is hidden, so only a failure gives feedback,
            // as a tip notification.
            event.getOperationResult().setShowMessage(false);
            if (!event.getOperationResult().isSuccess()) {
                this.getView().showTipNotification(CommonUtils.getErrDetail(event.getOperationResult()));
            }
        }
    }

    /**
     * 点击测试连接按钮事件
     */
    private void dbLinkTestClick() {
        // Testing needs a saved link; without dblink the method only shows a tip.
        DynamicObject dbLink = (DynamicObject)this.getModel().getValue("dblink");
        if (dbLink == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请先配置连接信息。", "EasDbLinkFormPlugin_3", "imsc-dmw-platform", new Object[0]));
            return;
        }
        // A fresh copy of the record is loaded so that the state set below can be written back
        // with SaveServiceHelper.update.
        DynamicObject dataBaseLinkDynObj =
            BusinessDataServiceHelper.loadSingle(dbLink.getPkValue(), "isc_database_link");
        try {
            IscServiceImpl iscService = new IscServiceImpl(dbLink.getLong("id"));
            Map<String, Object> result = iscService.testConnect();
            // Only an explicit Boolean.FALSE counts as failure, so a result with no success key is
            // recorded as state S.
            if (Boolean.FALSE.equals(result.get("success"))) {
                String msgTpl = ResManager.loadKDString("连接失败，原因为:%s", "EasDbLinkFormPlugin_4", "imsc-dmw-platform", new Object[0]);
                String msg = String.format(msgTpl, result.get("message"));
                dataBaseLinkDynObj.set("state", "F");
                this.getView().showErrorNotification(msg);
            } else {
                dataBaseLinkDynObj.set("state", "S");
                this.getView()
                    .showSuccessNotification(ResManager.loadKDString("测试连接成功。", "EasDbLinkFormPlugin_5", "imsc-dmw-platform", new Object[0]));
            }
        } catch (Exception ex) {
            // A thrown exception also records state F, and the update below runs after all three
            // outcomes.
            dataBaseLinkDynObj.set("state", "F");
            this.getView().showErrorNotification(ex.getMessage());
        }
        SaveServiceHelper.update(dataBaseLinkDynObj);
        // dblink is set again to the same primary key after the record has been updated.
        this.getModel().setValue("dblink", dataBaseLinkDynObj.getPkValue());
    }

    /**
     * 填充界面值
     *
     * @param linkDynObj 数据库连接
     */
    private void loadDataByIscDatabaseLink(DynamicObject linkDynObj) {
        // Setting dblink here is what afterBindData later reads to decide the buttons and field
        // locks.
        this.getView().getModel().setValue("linknumber", linkDynObj.getString("number"));
        this.getView().getModel().setValue("linkname", linkDynObj.getString("name"));
        this.getView().getModel().setValue("dblink", linkDynObj.getPkValue());
        this.getView().getModel().setValue("server_ip", linkDynObj.get("server_ip"));
        this.getView().getModel().setValue("server_port", linkDynObj.get("server_port"));
        this.getView().getModel().setValue("http_protocal", linkDynObj.get("http_protocal"));
        this.getView().getModel().setValue("data_center", linkDynObj.get("data_center"));
        this.getView().getModel().setValue("user", linkDynObj.get("user"));
        this.getView().getModel().setValue("newpwd", linkDynObj.get("newpwd"));
        this.getView().getModel().setValue("eas_service", linkDynObj.get("eas_service"));
        this.getView().getModel().setValue("ierp_proxy_user", linkDynObj.get("ierp_proxy_user"));
        this.getView().getModel().setValue("max_tps", linkDynObj.get("max_tps"));
    }

    /**
     * 设置链接字段的编辑状态
     *
     * @param isEnable true:可编辑，false:不可编辑
     */
    private void setLinkFieldEnable(boolean isEnable) {
        // adminpassword is locked and unlocked together with the connection fields, although it is
        // not copied from the link record.
        this.getView().setEnable(isEnable, "server_ip", "server_port", "user", "newpwd", "http_protocal", "data_center",
            "max_tps", "eas_service", "ierp_proxy_user", "adminpassword");
    }

    /**
     * Reverses the state left by a successful save: the fields and save become editable, and
     * modify and test are disabled.
     */
    private void modifyLink() {
        setLinkFieldEnable(true);
        this.getView().setEnable(true, "btnsavelink");
        this.getView().setEnable(false, "btnmodifylink", "btndblinktest");
    }

    private DynamicObject loadDatabaseLink() {
        // Every lookup in this class goes through this fixed number, so at most one link record is
        // used.
        return BusinessDataServiceHelper.loadSingle("isc_database_link",
            new QFilter("number", "=", "IMSC_EAS_MIGRATE").toArray());
    }

    /**
     * 获取数据中心列表
     * 
     * @param protocal http 或 https
     * @param ip ip地址
     * @param port 端口号
     * @return 数据中心编码列表
     */
    private List<String> getDataCenterList(String protocal, String ip, String port) {
        // An empty protocol, IP or port raises a business exception, which stops the picker from
        // opening in click().
        if (StringUtil.isEmpty(protocal) || StringUtil.isEmpty(ip) || StringUtil.isEmpty(port)) {
            throw new DmwBizException(ResManager.loadKDString("请先填写协议、IP、端口，才能选择数据中心。", "EasDbLinkFormPlugin_6",
                "imsc-dmw-platform", new Object[0]));
        }
        String url = protocal + "://" + ip + ":" + port + "/isc/queryEasInfo/getDataCenterList";
        String s;
        try {
            s = NetUtil.httpRead(url, "UTF-8");
        } catch (Exception ex) {
            // Any network failure is rethrown as DmwBizException carrying the original message.
            throw new DmwBizException(ex.getMessage());
        }
        // The response must be a JSON array of strings, and that list is passed to the picker as
        // dc_list.
        return (List)JSON.parseObject(s, TypeReference.LIST_STRING, new Feature[0]);
    }
}
