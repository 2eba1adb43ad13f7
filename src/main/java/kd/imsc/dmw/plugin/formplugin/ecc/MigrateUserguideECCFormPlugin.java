/*
 * Runs an ECC data-migration wizard form that shows, edits and saves the SAP connection record of
 * entity isc_database_link. Before binding, it picks a record: the default one for the chosen
 * connection type, or the form's own dblink record if its number is neither default. It copies
 * that record into the form controls, or fills in a default code and name, and sets which buttons
 * and fields are enabled. The modifylink button unlocks the fields, asking for confirmation first
 * when a link is selected. The savelink button validates the fields, refuses while migrating
 * projects use the link, then writes the fields back and locks them again.
 */
package kd.imsc.dmw.plugin.formplugin.ecc;

import java.util.EventObject;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.dmw.helper.tpl.MigrateUserGuideProjectHelper;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.DynamicObjectUtils;
import kd.imsc.dmw.utils.StringUtil;
import kd.imsc.imbd.formplugin.tpl.ImbdDymicTplEditPlugin;

/**
 * ecc数据迁移向导
 */
public class MigrateUserguideECCFormPlugin extends ImbdDymicTplEditPlugin {


    /**
     * The click handler below switches on these control keys.
     */
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{
                "savelink",
                "modifylink",
                "dblinktest",
                "configguide"
        });
    }

    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        // 获取集成云的SAP数据库连接信息
        DynamicObject linkDynObj = this.loadDatabaseLink();
        // True when no default record exists for the current connection type; it decides both the
        // button states and whether the connection fields can be edited.
        boolean isDataNull = CommonUtils.isNull(linkDynObj);
        // 连接配置存在时modifylink和dblinktest按钮可用
        this.getView().setEnable(!isDataNull, new String[]{"modifylink", "dblinktest"});
        // 连接配置不存在时savelink按钮可用
        this.getView().setEnable(isDataNull, new String[]{"savelink"});
        // A selected record whose number is neither default takes priority over the default
        // record: all three link buttons are disabled and its values are shown instead.
        DynamicObject linkDataDynObj = (DynamicObject)this.getModel().getValue("dblink");
        // 迁移项目集成云的SAP非默认连接配置
        if (linkDataDynObj != null && !"IMSC_ECC_MIGRATE".equals(DynamicObjectUtils.getString(linkDataDynObj, "number"))
                && !"IMSC_ECC_AGENT_MIGRATE".equals(DynamicObjectUtils.getString(linkDataDynObj, "number"))) {
            // 存在迁移项目使用非默认连接配置，不允许修改选择的连接配置
            this.getView().setEnable(Boolean.FALSE, new String[]{"savelink", "modifylink", "dblinktest"});
            // Forcing false makes setLinkFieldEnable below lock every connection field, so this
            // record cannot be edited from the wizard.
            isDataNull = false;
            linkDynObj = linkDataDynObj;
        }
        // 存在的话加载数据到SAP控件中
        if (linkDynObj != null) {
            // A found record fills the controls and sets dblink to its key, so later loads resolve
            // through its dum_link.
            this.loadDataByIscDatabaseLink(linkDynObj);
        } else {
            // 不存在的话给默认值
            setDefLinkInfo();
        }
        // Fields stay editable only when no record exists, so a new default connection can be
        // typed in and saved.
        this.setLinkFieldEnable(isDataNull);
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();

        switch (key) {
            case "savelink":
                Object databaseType = this.getModel().getValue("databasetype");
                Object linkNumber = this.getModel().getValue("linknumber");
                Object linkName = this.getModel().getValue("linkname");
                // Type, code and name are always required. Only SAP-RFC-Proxy also needs proxy IP,
                // a port above 0, user, password, sql_database and protocol. For example, SAP-RFC
                // with blank proxy fields passes, while SAP-RFC-Proxy with port 0 fails and
                // reaches the error below.
                if (!StringUtil.isEmpty(databaseType) && !StringUtil.isEmpty(linkNumber) && !StringUtil.isEmpty(linkName)
                        && (!"SAP-RFC-Proxy".equals(databaseType) || !StringUtil.isEmpty(this.getModel().getValue("proxyserver_ip"))
                        && (Integer)this.getModel().getValue("proxyserver_port") > 0
                        && !StringUtil.isEmpty(this.getModel().getValue("user"))
                        && !StringUtil.isEmpty(this.getModel().getValue("newpwd"))
                        && !StringUtil.isEmpty(this.getModel().getValue("sql_database"))
                        && !StringUtil.isEmpty(this.getModel().getValue("http_protocal")))) {
                    DynamicObject dblinkDynObj = (DynamicObject)this.getModel().getValue("dblink");
                    // 修改连接配置，判断是否有正在迁移的项目
                    if (dblinkDynObj != null) {
                        // 获取正在迁移的项目
                        String numbers = MigrateUserGuideProjectHelper.getMigratingProject("dmw_migrateproject_ecc", dblinkDynObj);
                        if (numbers.length() > 0) {
                            String msg = String.format(ResManager.loadKDString("存在同一连接配置的迁移中项目：%s" +
                                    "请迁移完成后，再修改连接配置。", "MigrateUserguideECCFormPlugin_1", "imsc-dmw-platform", new Object[0]), numbers);
                            this.getView().showErrorNotification(msg);
                            return;
                        }
                    }
                    // 保存集成云的SAP连接配置
                    DynamicObject linkDynObj = this.createIscDatabaseLinkByGuide();
                    OperationResult optResult = SaveServiceHelper.saveOperate("isc_database_link",
                            new DynamicObject[]{linkDynObj}, OperateOption.create());
                    if (!optResult.isSuccess()) {
                        String msg = String.format(ResManager.loadKDString("保存集成云SAP连接配置失败，%s", "MigrateUserguideECCFormPlugin_2", "imsc-dmw-platform", new Object[0]),
                                CommonUtils.getErrDetail(optResult));
                        this.getView().showMessage(StringUtil.addPeriodIfMissing(msg));
                        return;
                    }
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "MigrateUserguideECCFormPlugin_3", "imsc-dmw-platform", new Object[0]));
                    // After saving, the fields lock and dblink points at the saved key, so later
                    // lookups through loadDatabaseLink resolve this same record.
                    this.setLinkFieldEnable(false);
                    this.getModel().setValue("dblink", linkDynObj.getPkValue());
                    this.getView().setEnable(Boolean.FALSE, new String[]{"savelink"});
                    this.getView().setEnable(Boolean.TRUE, new String[]{"modifylink", "dblinktest"});
                    // The cache entry records that the last link action was a save; modifyLink
                    // writes its own key to the same entry.
                    this.getPageCache().put("modifylink", "savelink");
                    break;
                }
                // Reached only when validation fails; it returns before any record is built or
                // saved.
                this.getView().showErrorNotification(ResManager.loadKDString("连接方式、连接编码、连接名称、服务器IP或域名、服务器端口、登录用户、登录密码、SAP名称、HTTP协议不能为空。", "MigrateUserguideECCFormPlugin_0", "imsc-dmw-platform", new Object[0]));
                return;
            case "modifylink":
                // Confirmation is asked only when a link is already selected, because saving it
                // affects other ECC migrations that share it; with no link selected the fields
                // unlock at once.
                if (this.getModel().getValue("dblink") != null) {
                    String msg = ResManager.loadKDString("修改当前连接配置会影响其他ECC数据迁移关联的连接配置，请谨慎确认是否修改？", "MigrateUserguideECCFormPlugin_4", "imsc-dmw-platform", new Object[0]);
                    this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("modifylink"));
                    return;
                }

                this.modifyLink();
                break;
            case "configguide":
                // Opens the ECC configuration guide as a page drawer floating from the bottom
                // right.
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("dmw_ecc_config");
                parameter.getOpenStyle().setPlaceholder(false);
                parameter.getOpenStyle().setShowType(ShowType.PageDrawer);
                parameter.getOpenStyle().setFloatingDirection(FloatingDirection.BottomRight);
                this.getView().showForm(parameter);
                break;
        }
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Only the modifylink callback with a Yes result unlocks the fields; any other callback or
        // answer leaves the form as it is.
        if ("modifylink".equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
            this.modifyLink();
        }

    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (name) {
            case "proxyserver_ip":
                String serverIp = StringUtil.toString(newValue);
                if (!StringUtil.isEmpty(serverIp) && Pattern.matches("\\d+\\.\\d+\\.\\d+\\.\\d+", serverIp)) {
                    this.getModel().setValue("http_protocal", "http");
                }
                break;
            case "http_protocal":
                // Any change of the protocol to http shows the risk warning, whether the user
                // picked it or the IP rule above set it.
                if ("http".equals(newValue)) {
                    this.getView().showMessage(ResManager.loadKDString("http是不安全协议，使用该协议在网络上传输数据时可能发生信息泄露，请慎重评估相关风险。", "MigrateUserguideECCFormPlugin_5", "imsc-dmw-platform", new Object[0]));
                }
                break;
            case "databasetype":
                // Clearing dblink first keeps the old record's dum_link out of loadDatabaseLink.
                // Otherwise, switching from a proxy link to SAP-RFC would still resolve to
                // IMSC_ECC_AGENT_MIGRATE.
                this.getModel().setValue("dblink", null);
                DynamicObject linkDynObj = this.loadDatabaseLink();
                if (linkDynObj != null) {
                    this.loadDataByIscDatabaseLink(linkDynObj);
                    break;
                }
                // No record exists for the new type, so only the default code and name are filled
                // in.
                setDefLinkInfo();
                break;
        }

    }

    /**
     * 通过集成云SAP连接配置加载数据到控件中
     */
    private void loadDataByIscDatabaseLink(DynamicObject linkDynObj) {
        this.getModel().setValue("dblink", linkDynObj.getPkValue());
        this.getModel().setValue("databasetype", linkDynObj.get("database_type"));
        this.getModel().setValue("linknumber", linkDynObj.getString("number"));
        this.getModel().setValue("linkname", linkDynObj.getString("name"));
        // The dum_link key tells which connection layout the record holds. These two values are
        // the ones createIscDatabaseLinkByGuide writes for SAP-RFC and SAP-RFC-Proxy, so loading
        // and saving mirror each other.
        String dumLinkId = DynamicObjectUtils.getStrPkValue(linkDynObj, "dum_link");
        if ("0Z=EDQWTK34Y".equals(dumLinkId)) {
            // In the direct layout, the generic attr1 to attr6 columns hold client, system number,
            // language, pool capacity, peak limit and router, in the same order used when saving.
            this.getModel().setValue("server_ip", linkDynObj.get("server_ip"));
            this.getModel().setValue("sapclient", linkDynObj.get("attr1"));
            this.getModel().setValue("sapclientsysnr", linkDynObj.get("attr2"));
            this.getModel().setValue("sapclientlang", linkDynObj.get("attr3"));
            this.getModel().setValue("sapclientuser", linkDynObj.get("user"));
            this.getModel().setValue("sapnewpwd", linkDynObj.get("newpwd"));
            this.getModel().setValue("sappool_capacity", linkDynObj.get("attr4"));
            this.getModel().setValue("sappeak_limit", linkDynObj.get("attr5"));
            this.getModel().setValue("saprouter", linkDynObj.get("attr6"));
        } else if ("381V34W0TMWR".equals(dumLinkId)) {
            this.getModel().setValue("proxyserver_ip", linkDynObj.get("server_ip"));
            this.getModel().setValue("proxyserver_port", linkDynObj.get("server_port"));
            this.getModel().setValue("sql_database", linkDynObj.get("sql_database"));
            this.getModel().setValue("http_protocal", linkDynObj.get("http_protocal"));
            this.getModel().setValue("user", linkDynObj.get("user"));
            this.getModel().setValue("newpwd", linkDynObj.get("newpwd"));
        }
        // max_tps is copied for every layout, including a record whose dum_link matches neither
        // value.
        this.getModel().setValue("max_tps", linkDynObj.get("max_tps"));
    }

    /**
     * 通过连接方式SAP指引创建集成云的SAP连接配置
     */
    private DynamicObject createIscDatabaseLinkByGuide() {
        DynamicObject linkDynObj = this.loadDatabaseLink();
        if (linkDynObj == null) {
            // With no default record, a fresh object gets a new long id, generated from the
            // entity's alias, before any field is set.
            linkDynObj = BusinessDataServiceHelper.newDynamicObject("isc_database_link");
            long pkId = DB.genLongId(linkDynObj.getDynamicObjectType().getAlias());
            linkDynObj.set("id", pkId);
        }

        String databaseType = (String)this.getModel().getValue("databasetype");
        linkDynObj.set("database_type", databaseType);
        linkDynObj.set("number", this.getModel().getValue("linknumber"));
        linkDynObj.set("name", this.getModel().getValue("linkname"));
        // Fixed values mark the record as enabled with status C and owned by the current user,
        // whatever the form holds.
        linkDynObj.set("isv", "kingdee.imsc");
        linkDynObj.set("enable", "1");
        linkDynObj.set("status", "C");
        linkDynObj.set("creator", RequestContext.get().getCurrUserId());
        linkDynObj.set("max_tps", this.getModel().getValue("max_tps"));
        // Types other than these two get only the common fields and no dum_link, so
        // loadDataByIscDatabaseLink would later restore only those.
        if ("SAP-RFC".equals(databaseType)) {
            linkDynObj.set("dum_link", "0Z=EDQWTK34Y");
            linkDynObj.set("server_ip", this.getModel().getValue("server_ip"));
            linkDynObj.set("attr1", this.getModel().getValue("sapclient"));
            linkDynObj.set("attr2", this.getModel().getValue("sapclientsysnr"));
            linkDynObj.set("attr3", this.getModel().getValue("sapclientlang"));
            linkDynObj.set("user", this.getModel().getValue("sapclientuser"));
            linkDynObj.set("newpwd", this.getModel().getValue("sapnewpwd"));
            linkDynObj.set("attr4", this.getModel().getValue("sappool_capacity"));
            linkDynObj.set("attr5", this.getModel().getValue("sappeak_limit"));
            linkDynObj.set("attr6", this.getModel().getValue("saprouter"));
        } else if ("SAP-RFC-Proxy".equals(databaseType)) {
            linkDynObj.set("dum_link", "381V34W0TMWR");
            linkDynObj.set("server_ip", this.getModel().getValue("proxyserver_ip"));
            linkDynObj.set("server_port", this.getModel().getValue("proxyserver_port"));
            linkDynObj.set("sql_database", this.getModel().getValue("sql_database"));
            linkDynObj.set("http_protocal", this.getModel().getValue("http_protocal"));
            linkDynObj.set("user", this.getModel().getValue("user"));
            linkDynObj.set("newpwd", this.getModel().getValue("newpwd"));
        }

        return linkDynObj;
    }

    /**
     * 设置连接方式SAP控件的可用状态
     */
    private void setLinkFieldEnable(boolean isEnable) {
        // Covers the type selector plus the fields of both layouts. One flag toggles them all,
        // including fields of the layout that is not shown.
        this.getView().setEnable(isEnable, new String[]{"databasetype", "http_protocal", "max_tps", "newpwd", "proxyserver_ip", "proxyserver_port", "server_ip", "sapclient", "sapclientlang", "sapclientsysnr", "sapclientuser", "sapnewpwd", "sappeak_limit", "sappool_capacity", "saprouter", "sql_database", "user"});
    }

    /**
     * 加载集成云的SAP连接配置信息
     */
    private DynamicObject loadDatabaseLink() {
        DynamicObject dbLinkDynObj = (DynamicObject)this.getModel().getValue("dblink");
        String dumLinkId = DynamicObjectUtils.getStrPkValue(dbLinkDynObj, "dum_link");
        // Defaults to the direct-connection number. It switches to IMSC_ECC_AGENT_MIGRATE when
        // either the selected record's dum_link is the proxy value or the current type is
        // SAP-RFC-Proxy. For example, type SAP-RFC with no dblink gives IMSC_ECC_MIGRATE.
        String nubmer = "IMSC_ECC_MIGRATE";
        // 按照数据库类型与dum_link字段值来关联到集成云的SAP连接配置
        String databaseType = (String)this.getModel().getValue("databasetype");
        if ("381V34W0TMWR".equals(dumLinkId) || "SAP-RFC-Proxy".equals(databaseType)) {
            nubmer = "IMSC_ECC_AGENT_MIGRATE";
        }

        // Looks up a single record by number only; callers treat a null result as no record.
        return BusinessDataServiceHelper.loadSingle("isc_database_link", (new QFilter("number", "=", nubmer)).toArray());
    }

    /**
     * 修改集成云的SAP连接配置，将连接信息控件都可用
     */
    private void modifyLink() {
        // Puts the buttons in the reverse of the saved state: only savelink is active until the
        // next save succeeds.
        this.setLinkFieldEnable(true);
        this.getView().setEnable(Boolean.TRUE, new String[]{"savelink"});
        this.getView().setEnable(Boolean.FALSE, new String[]{"modifylink", "dblinktest"});
        this.getPageCache().put("modifylink", "modifylink");
    }

    /**
     * 设置SAP控件默认信息
     */
    private void setDefLinkInfo(){
        // 不存在的话给默认值
        String number = "IMSC_ECC_MIGRATE";
        String name = ResManager.loadKDString("实施服务云ECC数据迁移专用", "MigrateUserguideECCFormPlugin_6", "imsc-dmw-platform", new Object[0]);
        // 按照数据库类型确定默认连接编码与名称
        String databaseType = (String)this.getModel().getValue("databasetype");
        // Uses the same type rule as loadDatabaseLink but ignores dum_link, so the code entered
        // here matches the number later looked up for this type.
        if ("SAP-RFC-Proxy".equals(databaseType)) {
            number = "IMSC_ECC_AGENT_MIGRATE";
            name = ResManager.loadKDString("实施服务云ECC代理连接数据迁移专用", "MigrateUserguideECCFormPlugin_7", "imsc-dmw-platform", new Object[0]);
        }

        this.getModel().setValue("linknumber", number);
        this.getModel().setValue("linkname", name);
    }

}
