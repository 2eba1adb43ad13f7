/*
 * Holds the string keys, form IDs, operation keys, permission item IDs and size limits that the
 * data packet and transfer code shares. It also has a few static methods that return localized
 * messages. Each of those methods calls ResManager.loadKDString with source text, a resource key
 * and the imsc-dmw-platform project. Nothing is cached, so every call does a new lookup. The class
 * is final and cannot be instantiated, so it is used only through its static members.
 */
package kd.imsc.dmw.consts;

import kd.bos.dataentity.resource.ResManager;

public final class CommonConstant {
    /**
     * Private so that no instance can be created; every member is reached statically.
     */
    private CommonConstant() {
    }

    //应用数据视图isv
    public static final String ISV_KINGDEE = "kingdee";

    //数据包页面参数名
    public static final String DATAPACKET_FORMID = "iptm_ct_datapacket";
    /**
     * DATAPACKET is a plain parameter or field key, unlike DATAPACKET_FORMID above, which is a
     * form ID; mixing the two up gives a lookup on the wrong name.
     */
    public static final String DATAPACKET = "datapacket";
    //数据包号
    public static final String PACKET = "packet";
    /**
     * Form IDs of this module's pages, each of which must match a form identifier exactly, because
     * a mismatch is only found at runtime.
     */
    public static final String IPTM_CT_DESTACCOUNT = "iptm_ct_destaccount";
    public static final String DESTDATACENTER = "destdatacenter";
    public static final String INITCONFIG_FORM = "iptm_ct_initconfig";
    public static final String IPTM_CT_DATA_PORGTESS = "iptm_ct_syncdataprogress";
    public static final String ONEKEYPACK_PORGTESS = "iptm_ct_onekeypack";
    public static final String IPTM_CT_FAST_TRANSFER = "iptm_ct_fasttransfer";
    public static final String DATAPACKETENTRY = "subdatapacket";
    public static final String DATAPACKE_LAYOUT = "iptm_ct_datapacket_lo";
    public static final String PACKET_UPLOAD_FORM = "iptm_ct_packetupload";
    public static final String IPTM_CT_CONFIGITEMS = "iptm_ct_configitems";
    public static final String IPTM_CT_CONFIGTREE = "iptm_ct_configtree";
    public static final String IPTM_CT_APPCONTROLLEDLIST = "iptm_ct_appcontrolledlist";
    public static final String IPTM_CT_SHOWCONTENT_DIALOG = "iptm_ct_show_content_dialog";
    public static final String IPTM_CT_ADDPACKETPROGRESS = "iptm_ct_addpacket";

    //MG元数据表单类型
    public static final String FORM_TYPE_FORM = "bos_dynamicform";
    public static final String FORM_TYPE_STANDLIST = "bos_list";
    public static final String FORM_TYPE_TEMPLATETREELIST = "bos_templatetreelist";
    public static final String FORM_TYPE_TREELIST = "bos_treelist";
    public  static final String CUSTOM = "custom";

    /** 字段 */
    //子包表
    public static final String SUBDATAPAKETTABLE_NAME = "t_iptm_ct_subdatapacket";
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String BILL_NO = "billno";
    public static final String NUMBER = "number";
    public static final String BILL_STATUS = "billstatus";
    public static final String BASE_STATUS = "status";
    public static final String ATTKEY = "subdatapacketfile";
    public static final String FILE_NAME = "filename";
    public static final String BILL_ENABLE = "enable";
    public static final String BILL_GROUP = "group";
    public static final String BILL_PARENT = "parent";
    public static final String BILL_LONGNUMBER = "longnumber";
    public static final String ALLOW_CHANGE = "allowchange";
    public static final String CREATETIME = "createtime";
    public static final String TRANSFER_STATUS = "transferstatus";
    public static final String TRANSFER_TYPE = "transfertype";
    /**
     * This is the header-level sync state; the two SUBPACKET_ keys below hold the matching
     * entry-level update time and state.
     */
    public static final String PACKET_SYNSTATUS = "syncstate";
    public static final String SUBPACKET_SYNUPDATETIME = "entryupdatetime";
    public static final String SUBPACKET_SYNSTATUS = "entrysyncstate";


    //排序字段
    public static final String ORDER_FIELD = "orderfield";
    //表单页码
    public static final String PAGE_FIELD = "page";
    public static final String RIGHTPAGE_FIELD = "rightpage";
    public static final String APP_IPTM = "iptm";
    public static final String APP_BOS = "bos";

    /** 一键预置数据包 */
    public static final long PREINS_CREATOR_ID = 1L;
    /**
     * Declared long but written as an int literal, which compiles because the value is below
     * Integer.MAX_VALUE and is widened.
     */
    public static final long PREINS_CREATE_TIME = 1533722888;
    public static final String IS_PRESET = "ispreset";

    /** 业务应用受控菜单 */
    public static final String CONTROLLED = "controlled";

    /** 业务单元实体 */
    public static final String CANEXPORTALL = "canexportall";
    public static final String EXPORT_FILTERS = "exportfilters";
    public static final String EXPORT_FILTERS_TAG = "exportfilters_tag";
    public static final String EXPORT_FILTERS_DESC = "exportfiltersdesc";
    public static final String FILTER_EDIT_ACTION = "filtereditaction";

    public static final String ENTITY_TYPE = "entityType";
    /**
     * Comma-separated select list in two concatenated parts; the first part ends with ", " so the
     * parts join into one list. Dotted paths such as page.number read a property of the referenced
     * page, and both "as formid" and a bare alias such as "page.modeltype modeltype" rename a
     * column.
     */
    public static final String CONFIG_SELECTFILEDS = "id,number,name,page.number as formid,page.modeltype modeltype,pagetype, custompage, page.bizappid as bizappid, "+
            "page.basedatafield.number as entityid, supportaddtopacket,custparampage,importtype,plugin,relylevel,importtemplateid,pageenterparam,dataimporttype,keyfields,isoverrideEntry";
    /**
     * Unlike CONFIG_SELECTFILEDS, this reads bizappid as page.bizappid.id, adds appid from
     * page.bizappid.number, and includes canexcel.
     */
    public static final String BDITEM_SELECTFILEDS = "id,number,name,page.number as formid,page.modeltype modeltype,pagetype, custompage, page.bizappid.id bizappid, page.bizappid.number appid, canexcel,importtemplateid,pageenterparam";
    public static final String CONTROLLEDLIST_SELECTFILEDS = "id,app,page,perm,opuser,createtime";
    //功能权限点
    public static final String QUERY_PERM = "47150e89000000ac";
    /**
     * Permission item IDs are kept verbatim; their formats differ from entry to entry, so they
     * should be compared only as whole strings and never parsed.
     */
    public static final String ADD_PERM = "47156aff000000ac";
    public static final String EDIT_PERM = "4715a0df000000ac";
    public static final String DELETE_PERM = "4715e1f1000000ac";
    public static final String DISABLE_PERM = "47160c2b000000ac";
    public static final String ENABLE_PERM = "4730fc5d000000ac";
    public static final String COPY_PERM = "4730fc9f000020ae";
    public static final String SAVE_PERM = "0=KX5+QVF5+R";
    public static final String IMPORT_PERM = "4730fc9f000003ae";
    public static final String EXPORT_PERM = "4730fc9f000004ae";
    public static final String BATCHPACK_PERM = "2EQ14YWDAHC7";
    public static final String SUBMIT_PERM = "804f6478000000ac";
    public static final String AUDIT_PERM = "47162f66000000ac";
    public static final String TRANSFER_ONLINE_PERM = "1VXY8XGP/EFK";
    public static final String TRANSFER_AND_SYN_PERM = "";
    public static final String MODIFYREPORTORG_PERM = "4GHTGZ3ZP26W";


    /**
     * Several operation keys share a value with other constants: SAVE_OPKEY and SAVE_OP_TYPE are
     * both "save", IMPORT_OPKEY and IMPORT_DATA_OP_TYPE are both "importdata", and ENABLE_OPKEY
     * equals BILL_ENABLE. A comparison by value cannot tell these pairs apart.
     */
    public static final String NEW_OPKEY = "new";
    public static final String SAVE_OPKEY = "save";
    public static final String DELETE_OPKEY = "delete";
    public static final String MODIFY_OPKEY = "modify";
    public static final String COPY_OPKEY = "copy";
    public static final String ADDNEW_OPKEY = "addnew";
    public static final String REFRESH_OPKEY = "refresh";
    public static final String DISABLE_OPKEY = "disable";
    public static final String ENABLE_OPKEY = "enable";
    public static final String EXPORT_OPKEY = "exportlist";
    public static final String IMPORT_OPKEY = "importdata";
    public static final String ICON_CLICK = "iconclick";
    public static final String ISC_SYNC_OPKEY = "isc_sync";
    public static final String OK_OPKEY = "ok";
    /**
     * 数据包状态
     */
    public static final String BILLSTATUS_A = "A"; // 创建
    /**
     * Compared as exact, case-sensitive strings against the value of the BILL_STATUS field.
     */
    public static final String BILLSTATUS_B = "B"; // 已提交
    public static final String BILLSTATUS_C = "C"; // 审核通过


    /** formshow参数类型 */
    public static final String DATAPACKET_OPEN_FROM = "dataPacketOpenFrom";
    /**
     * Possible values of the DATAPACKET_OPEN_FROM parameter; the keys below it are further
     * parameter names read back on the opened form.
     */
    public static final String DATAPACKET_OPEN_FROM_GUIDE = "openFromGuide";
    public static final String DATAPACKET_OPEN_FROM_METADATA = "openFromMetadata";
    public static final String PATH_SUFFIX = "/";
    public static final String SELECTED_PACKET = "selectedPacket";
    public static final String SELECTED_DATA = "selectedData";
    public static final String IPTM_CT_FORM_ID = "iptmCtFormId";
    public static final String GUIDE_ID = "guideId";
    public static final String PAGE_TYPE = "pageType";
    public static final String MODEL_TYPE = "iptmCtModelType";
    public static final String CUST_PARAM_PAGE = "custParamPage";
    public static final String ADDPACKET_CLOSE = "addPacketClose";
    public static final String ADDTRANSFER_CLOSE = "addTransferClose";
    public static final String IPTM_CT_TRANSFERPROGRESS = "iptm_ct_transferprogress";
    public static final String SELECTROWS = "selectRows";


    /** 数据包传输任务、传输包状态 */
    public static final String TRANSFER_SUCCESS = "success";

    /** 傻瓜导入日志*/
    public static final String IPTM_CT_LOG = "iptm_ct_log";
    public static final String CUSTPARAM = "custparam";
    //傻瓜导入
    public static final String OP_TRANSFERONLINE = "transferonline";
    public static final String OP_TRANSFERANDSYN = "transferandsyn";
    /** 批量打包根据定时任务 每页设置的大小*/
    public static final int ADDPACKTBYSCHEDULE_NUM = 1000;
    /**
     * If a list of IDs is chunked by this size, 450 IDs become batches of 200, 200 and 50.
     */
    public static final int SQL_IN_QUERY_NUM = 200;

    /**
     * A java.util.Formatter pattern with explicit argument positions:
     * String.format(SELECTED_FORMAT, "a", "b", "c") gives "a", two tabs, "b", two tabs, "c", a
     * space and then the platform line separator.
     */
    public static final String SELECTED_FORMAT = "%1$s\t\t%2$s\t\t%3$s %n";
    public static final String SELECTED_INFO = "selectedInfo";
    public static final String ENTITYNAME = "entityname";
    public static final String ENTITYNUMBER = "entitynumber";
    public static final String GUIDENUMBER = "guidenumber";
    public static final String PACKET_TYPE = "packettype";

    /**
     * Fully qualified class names held as strings, so the compiler does not check them; if such a
     * class is renamed or moved, only a runtime comparison or lookup will fail.
     */
    public static final String BOS_EXPORT_TASK_CLICK = "kd.bos.form.plugin.expt.ExportTaskClick";
    public static final String BOS_EXPORT_DATATASK = "kd.bos.mvc.export.ExportDataTask";
    public static final String IMPORT_TEMPLATE = "importtemplate";
    public static final String IMPORT_TEMPLATEID = "importtemplateid";
    public static final String PAGEENTERPARAMS = "pageenterparam";

    public static final String PACKET_VERSION = "packetversion";
    public static final String PACKET_VERSION_NUMBER = "packetversion_number";
    public static final String BILL_SEQ = "seq";
    public static final String REMARKS = "remarks";

    /**
     * Locale codes in underscore form, which differs from the hyphenated "zh-CN" form.
     */
    public static final String ZH_CN = "zh_CN";
    public static final String ZH_TW = "zh_TW";
    public static final String GLANG = "Glang";
    
    /**
     * If passed to String.split, "$" is a regex end anchor, so the separator must be quoted with
     * Pattern.quote to split on the literal "$$$".
     */
    public static final String CONNECTOR = "$$$";
    /**
     * A char rather than a String; in string concatenation it is appended as that single
     * ideographic comma.
     */
    public static final char FIELD_CONNECTOR = '、';
    public static final String FIELD_CONNECTOR_LINE = "-";




    /**
     * 获取批量打包页面无权限提示
     */
    public static String getBatchPackPerm() {
        // Only returns the message shown when access to batch packing is denied; the method
        // performs no permission check itself.
        return ResManager.loadKDString("当前环境类型为生产环境，仅管理员（基础服务-权限管理-管理员中授权）可使用批量打包功能，请联系系统管理员授权。", "CommonConstant_5", "imsc-dmw-platform");
    }

    /**
     * Plain constants, unlike the localized suffix from getNameSuffix, so copied numbers get the
     * same "c_" or "_copy" text whatever the language.
     */
    public static final String NUMBER_PREFIX = "c_";
    public static final String NUMBER_SUFFIX = "_copy";
    /**
     * 获得复制名称后缀
     */
    public static String getNameSuffix(){
        // Looks up the localized suffix for copied names under key CommonConstant_6 on every call.
        return ResManager.loadKDString( "_复制", "CommonConstant_6", "imsc-dmw-platform" );
    }
    public static final String IPTM_CT_ITEM_CONFIG_ADD = "iptm_ct_itemcfg_add";

    public static final String IPTM_CT_SELECT_CONFIG_ITEM = "iptm_ct_itemcfg_select";
    public static final String BOS_BASETPL = "bos_basetpl";
    public static final String BOS_BILLTPL = "bos_billtpl";
    public static final String SAVE_OP_TYPE = "save";
    public static final String IMPORT_DATA_OP_TYPE = "importdata";
    /**
     * Each JSON file name is a form ID plus JSON_SUFFIX; for example, "iptm_ct_configitems" +
     * ".json" equals CONFIG_ITEM_JSON.
     */
    public static final String DATA_PACKET_JSON = "iptm_ct_datapacket.json";
    public static final String CONFIG_ITEM_JSON = "iptm_ct_configitems.json";
    public static final String CONFIG_TREE_JSON = "iptm_ct_configtree.json";
    public static final String JSON_SUFFIX = ".json";
    public static final String FAST_TRANSFER_KEY = "fasttransfer";
    public static final String TEXT = "text";
    public static final String BTN_OK = "btnok";
    public static final String BTN_CANCEL = "btncancel";
    /**
     * 获取传输包字段desc
     */
    public static String getMsgTransferPacketName(){
        // Localized name of a transfer packet, for use in messages; it is looked up again on each
        // call.
        return ResManager.loadKDString("传输包", "CommonConstant_0","imsc-dmw-platform");
    }
    /**
     * 获取传输任务字段desc
     */
    public static String getMsgTransferTaskName(){
        return ResManager.loadKDString("传输任务", "CommonConstant_1","imsc-dmw-platform");
    }
    /**
     * 导入文件异常提示信息
     */
    public static String getImportFileErrorTip() {
        // The result has a %s placeholder, so callers must fill it in, as in
        // String.format(getImportFileErrorTip(), fileName); shown unformatted, the raw "%s"
        // appears.
        return ResManager.loadKDString("导入%s文件时发生未知错误。", "CommonConstant_3", "imsc-dmw-platform");
    }

    /**
     * 导出文件异常提示信息
     */
    public static String getExportFileErrorTip() {
        // Also has a %s placeholder, which must be filled with String.format before the message is
        // shown.
        return ResManager.loadKDString("导出%s发生未知错误。", "CommonConstant_4", "imsc-dmw-platform");
    }


}
