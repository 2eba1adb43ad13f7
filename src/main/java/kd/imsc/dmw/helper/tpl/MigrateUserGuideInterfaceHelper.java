/*
 * Static helper for a migration guide form that shows, hides, enables and disables controls by
 * key, based on step, status, model values and page cache. The step methods only set flags, so
 * each overrides earlier calls for the same keys: setAllVisibleValid hides keys that
 * setCheckVisibleValid, setExecVisibleValid and setCheckParamBtnVisible may later show again.
 * hideOperateItemsByExecuteType adds a grid listener that calls hideOperationOp or hideCommunityOp
 * per row as operation-column cells are packaged. Those methods read the three static key sets
 * below, and isExistCheckScheme queries for an enabled, system-preset check scheme.
 */
package kd.imsc.dmw.helper.tpl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.imsc.dmw.utils.QueryServiceHelperUtils;
import kd.imsc.dmw.utils.StringUtil;

public class MigrateUserGuideInterfaceHelper {

    /**
     * 执行列中仅手动方式且配置了手动页面时显示的操作项
     */
    private static final Set<String> manualOperateIdList = new HashSet<>(8);

    /**
     * 执行列中非手动方式时显示的操作项
     */
    private static final Set<String> sysOperateIdList = new HashSet<>(8);

    /**
     * 讨论列中按社区链接控制显隐的操作项
     */
    private static final Set<String> viewOperateIdList = new HashSet<>(8);

    static {
        // The sets are filled once at class load and afterwards only read by the row handlers.
        // Adding a key here changes which operation items those handlers switch.
        manualOperateIdList.add("manualpage");
        sysOperateIdList.add("manualexec");
        sysOperateIdList.add("toisclog");
        viewOperateIdList.add("viewcommunity");
    }

    /**
     * 设置引导页各控件的默认可见性
     *
     * @param view 引导页视图
     */
    public static void setAllVisibleValid(IFormView view) {
        // 上一步、下一步按钮默认可见
        view.setVisible(Boolean.TRUE, "btnprev", "btnnext");
        // 校验、迁移相关的动作按钮、进度条及参数配置按钮默认不可见
        view.setVisible(Boolean.FALSE, "startcheck", "retrycheck", "interruptcheck", "checkbackground",
                "startmigrate", "interruptmigrate", "retrymigrate", "migratebackground",
                "check_progressbar_show", "exec_progressbar_show", "migrateinfoflex",
                "gocheck", "gocheckparam", "saveparamvalue", "flexpanelap32",
                "datescopelabel");
    }

    /**
     * 按当前状态设置迁移说明的可用性
     *
     * @param view   引导页视图
     * @param status 当前状态
     */
    public static void setBuildVisibleValid(IFormView view, String status) {
        // The scope panel hidden here is shown again only by setMigScopeVisibility.
        view.setVisible(Boolean.FALSE, "btnprev", "migscopeflex");
        // Only these four status codes enable the illustration. A null status yields false because
        // equals is called on the literal.
        boolean isEnable = "A".equals(status) || "B".equals(status) || "C".equals(status) || "D".equals(status);
        view.setEnable(isEnable, "migrateillustrate");
    }

    /**
     * 设置迁移范围标签可见性
     *
     * @param view 引导页视图
     */
    public static void setMigScopeVisibility(IFormView view) {
        IDataModel model = view.getModel();
        String orgValue = (String) model.getValue("orgscope");
        String periodValue = (String) model.getValue("periodscope");
        view.setVisible(true, "migscopeflex");
        // Only the cached value "yes" selects the period label. Any other value, including a
        // missing entry, selects the date label.
        String isPeriod = view.getPageCache().get("datetype");
        String labelName = "yes".equals(isPeriod) ? "periodscopelabel" : "datescopelabel";
        // Both labels are hidden first so that at most the chosen one can reappear. For example,
        // datetype "yes" with a non-empty periodscope shows periodscopelabel, and datescopelabel
        // stays hidden.
        view.setVisible(false, "datescopelabel", "periodscopelabel");
        // An empty orgscope hides both its label and the field itself.
        view.setVisible(!StringUtil.isEmpty(orgValue), "orgscopelabel", "orgscope");
        view.setVisible(!StringUtil.isEmpty(periodValue), labelName, "periodscope");
    }

    /**
     * 进入数据校验步骤时设置状态灯&进度条等相关的可见性
     *
     * @param view 引导页视图
     */
    public static void setCheckVisibleValid(IFormView view) {
        view.setVisible(Boolean.TRUE, "flexpanelap32", "imagewait1", "labelwait", "labelinprogress", "labelpass");
        // The keys ending in "1" and the second wait image belong to the execute step.
        // setExecVisibleValid applies the mirror image, so whichever of the two runs last decides
        // which lamp set is shown.
        view.setVisible(Boolean.FALSE, "imagewait2", "labelwait1", "labelinprogress1", "labelpass1");
        // 校验步骤的进度条可见
        view.setVisible(Boolean.TRUE, "check_progressbar_show");
    }


    /**
     * 进入迁移执行步骤时设置状态灯&进度条等相关的可见性
     *
     * @param view 引导页视图
     */
    public static void setExecVisibleValid(IFormView view) {
        view.setVisible(Boolean.TRUE, "flexpanelap32", "imagewait2", "labelwait1", "labelinprogress1", "labelpass1");
        view.setVisible(Boolean.FALSE, "imagewait1", "labelwait", "labelinprogress", "labelpass");
        // 执行步骤的进度条可见
        view.setVisible(Boolean.TRUE, "exec_progressbar_show");
    }

    /**
     * 迁移时将项目信息、连接状态及范围相关控件设为不可编辑
     *
     * @param view 引导页视图
     */
    public static void setMigrateEnable(IFormView view) {
        view.setEnable(Boolean.FALSE, "projectnumber", "projectname", "migconnectstatus", "scopeflex",
                "flexpanelap6", "flexpanelapwym1");
    }


    /**
     * 设置校验参数相关按钮的可见性
     *
     * @param nowCheckTab 当前页签标识
     * @param check       校验参数数据
     * @param view        引导页视图
     */
    public static void setCheckParamBtnVisible(IFormView view, DynamicObjectCollection check, String nowCheckTab) {
        // Nothing here hides the button when the collection is empty, so in that case it keeps
        // whatever visibility it had before.
        if (CollectionUtils.isNotEmpty(check)) {
            view.setVisible(Boolean.TRUE, "gocheckparam");
        }
        // The form id is the name of the model's data entity type. It limits the tab-specific
        // buttons to the EAS guide form.
        String formId = view.getModel().getDataEntityType().getName();
        if ("tabpageap".equals(nowCheckTab) && "dmw_migrateuserguide_eas".equals(formId)) {
            // EAS引导页的该页签下显示去校验、保存参数按钮，隐藏校验动作按钮
            view.setVisible(Boolean.TRUE, "gocheck", "saveparamvalue");
            view.setVisible(Boolean.FALSE, "startcheck", "checkbackground",
                    "interruptcheck", "retrycheck");
        }
    }

    /**
     * 设置数据调整页面的可见性
     *
     * @param view 引导页视图
     */
    public static void setAdjustVisibleValid(IFormView view) {
        view.setVisible(Boolean.FALSE, "btnnext");
        IDataModel model = view.getModel();
        DynamicObjectCollection adjustList = model.getEntryEntity("cardentryentity");
        // 数据调整卡片无数据时，显示旧的数据调整页面
        if (adjustList == null || adjustList.isEmpty()) {
            view.setVisible(Boolean.FALSE, "adjustflexnew");
            view.setVisible(Boolean.TRUE, "adjustflexold");
        } else {
            view.setVisible(Boolean.TRUE, "adjustflexnew");
            view.setVisible(Boolean.FALSE, "adjustflexold");
            // The cast unboxes the value, so a null checkbox value would throw rather than count
            // as false.
            boolean completeStatus = (boolean) model.getValue("completecheckbox");
            // 是否已经处理，控制标题显示
            view.setVisible(completeStatus, "imagecomplete", "labelcomplete");
            view.setVisible(!completeStatus, "imageadjust", "labeladjust");
            if (completeStatus) {
                // 已经处理时，所有行的复选框均不可编辑
                for (int i = 0; i < adjustList.size(); i++) {
                    // The row index form of setEnable locks the checkbox cell in each row, one
                    // call per row.
                    view.setEnable(Boolean.FALSE, i, "adjustcheckbox");
                }
            }
        }
    }


    /**
     * 根据迁移台账分录是否支持组织、期间迁移，控制对应列的可见性
     *
     * @param view 引导页视图
     */
    public static void setExecEntryVisibility(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObjectCollection migExeEntryCol = model.getEntryEntity("migtreeentryentity");
        // 仅当有分录支持组织迁移或期间迁移时，才显示对应字段，默认先不显示
        boolean isShowOrgMig = false;
        boolean isShowPeriodMig = false;
        // The loop only ever turns the flags on, so one supporting row is enough to show a column.
        // An empty entry leaves both columns hidden.
        for (DynamicObject migExeEntry : migExeEntryCol) {
            boolean supportPeriodMigExe = migExeEntry.getBoolean("supportperiodmigexe");
            if (supportPeriodMigExe) {
                isShowPeriodMig = true;
            }
            boolean supportOrgMigExe = migExeEntry.getBoolean("supportorgmigexe");
            if (supportOrgMigExe) {
                isShowOrgMig = true;
            }
        }
        view.setVisible(isShowOrgMig, "supportorgmigexe");
        view.setVisible(isShowPeriodMig, "supportperiodmigexe");
    }

    /**
     * 根据执行方式等，动态控制执行列与讨论列操作项显隐性
     *
     * @param view 引导页视图
     */
    public static void hideOperateItemsByExecuteType(IFormView view) {
        EntryGrid migExeEntryGrid = view.getControl("migtreeentryentity");
        // The listener is consulted each time the grid packages cell data. Item visibility is
        // therefore recomputed per row at render time and is not stored in the model.
        migExeEntryGrid.addPackageDataListener(pkgEvent -> {
            Object source = pkgEvent.getSource();
            if (source instanceof OperationColumn) {
                String operateColumnKey = ((OperationColumn) source).getKey();
                DynamicObject entryDynObj = pkgEvent.getRowData();
                // The formatted value is the list of operation items for this cell. The handlers
                // change it in place.
                List<OperationColItem> operationColItems = (List<OperationColItem>) pkgEvent.getFormatValue();
                // Keys are compared case-insensitively. Any other operation column passes through
                // unchanged.
                if ("execoperationcolumn".equalsIgnoreCase(operateColumnKey)) {
                    hideOperationOp(entryDynObj, operationColItems);
                } else if ("communityoperationcolumn".equalsIgnoreCase(operateColumnKey)) {
                    hideCommunityOp(entryDynObj, operationColItems);
                }
            }
        });
    }

    /**
     * 根据执行方式等控制执行列操作项显隐性
     *
     * @param entryDynObj      台账分录数据
     * @param operationColItem 待设置显隐性的各操作项
     */
    public static void hideOperationOp(DynamicObject entryDynObj, List<OperationColItem> operationColItem) {
        String executeType = entryDynObj.getString("migrateexecutetype");
        String manualPage = entryDynObj.getString("migratemanualpage");
        DynamicObject migObj = entryDynObj.getDynamicObject("migrateobjectexec");
        // 存在启用的预置校验方案时，才显示执行校验
        boolean verifyVisible = isExistCheckScheme(migObj);
        // 执行方式为2表示手动方式
        boolean isManual = "2".equals(executeType);
        // For example, executeType "2" with a manual page shows manualpage and hides manualexec
        // and toisclog. executeType "1" hides manualpage and shows the other two.
        boolean isVisible = isManual && StringUtil.isNotEmpty(manualPage);
        // AccountViewNew对象始终显示手动页面操作项
        if (migObj != null && "AccountViewNew".equals(migObj.getString("number"))) {
            // This override only affects the manual items; the system items still follow isManual.
            isVisible = true;
        }
        for (OperationColItem operationItem : operationColItem) {
            String key = operationItem.getOperationKey();
            // Items whose keys are in none of the sets, other than executeverify, keep their
            // current visibility.
            if (manualOperateIdList.contains(key)) {
                operationItem.setVisible(isVisible);
            }
            if (sysOperateIdList.contains(key)) {
                operationItem.setVisible(!isManual);
            }
            if ("executeverify".equals(key)) {
                operationItem.setVisible(verifyVisible);
            }
        }
    }

    /**
     * 根据分录是否配置社区链接控制讨论列操作项显隐性
     *
     * @param entryDynObj      台账分录数据
     * @param operationColItem 待设置显隐性的各操作项
     */
    public static void hideCommunityOp(DynamicObject entryDynObj, List<OperationColItem> operationColItem) {
        // A null or empty community link hides viewcommunity for this row.
        boolean isVisible = StringUtil.isNotEmpty(entryDynObj.getString("migratecommunity"));
        for (OperationColItem operationItem : operationColItem) {
            if (viewOperateIdList.contains(operationItem.getOperationKey())) {
                operationItem.setVisible(isVisible);
            }
        }
    }

    /**
     * 判断台账分录对应的迁移对象是否存有启用的预置校验方案
     *
     * @param migObj 台账分录对应的迁移对象
     * @return 存有校验方案时返回true，表示可以执行校验
     */
    public static boolean isExistCheckScheme(DynamicObject migObj) {
        if (migObj == null) {
            return false;
        }
        // 校验方案的检查对象直接按迁移对象的id筛选
        long id = migObj.getLong("id");
        // This id returns true without querying the scheme table.
        if (id == 1819606256344725504L) {
            return true;
        }
        // A scheme matches when its checkobject equals the object id and both enable and
        // issyspreset are "1". One match is enough.
        QFilter qFilter = new QFilter("checkobject", "=", id);
        qFilter.and("enable", "=", "1");
        qFilter.and("issyspreset", "=", "1");
        return QueryServiceHelperUtils.exists("dmw_datacheck_scheme", qFilter.toArray());
    }

}
