/*
 * Builds the execution rows of a migration guide form from its scope rows, and keeps the user's
 * per-row checkbox edits in the page cache. buildCheckAndExecEntries first gets the migration
 * objects, either from the selected project or from the multi-scheme setup. It then appends an
 * optional mid-table row to "migtreeentryentity", followed by rows for BOTP, DAP, approval records
 * and invalid-data recovery for each object. The judge methods run when a scope checkbox changes:
 * they reset a box the object does not support, then call recordChangeData. getModifyRecord reads
 * those edits back, so rows built later follow the user's choices instead of the object's stored
 * flags.
 */
package kd.imsc.dmw.helper.tpl;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imsc.dmw.common.pagemodel.DmwMigrateuserguide;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.DbUtil;
import kd.imsc.dmw.utils.StringUtil;

/**
 * @description 迁移指导向导 关联实体数据补充构建
 */
public class MigrateUserGuideRelationHelper {

	/**
	 * Start scheme id written only into the single mid-table execution row built by
	 * needMidTableMigration, paired with the schemetype "isc_service_flow".
	 */
	private static final Long SERVICEFLOWID = 2043558740204004352L; // BOTP中间表初始化服务流程Id

	/**
	 * Private constructor, because every member is static.
	 */
	private MigrateUserGuideRelationHelper() {
	}

	/**
	 * @description 构建递归树校验及执行分录数据
	 *
	 * @param view 视图对象
	 */
	public static void buildCheckAndExecEntries(IFormView view) {
		// With no project form id, nothing can be built, so the tree is left as it is.
		String projectFormId = MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(view);
		if (StringUtil.isEmpty(projectFormId)) {
			return;
		}

		IDataModel modal = view.getModel();
		/*
		 * 步骤1：从迁移项目中构建迁移对象
		 */
		DynamicObjectCollection mulSchemeMigObjects;
		// 获取当前选中的迁移项目
		long migrateProjectId = MigrateUserGuideProjectHelper.getCurrentMigrationProjectId(view);
		// The project path is used only when a project is selected and the page cache does not
		// hold "yes" under "schemeIsChanged". A missing cache value counts as unchanged, so the
		// project path is taken.
		String schemeIsChanged = view.getPageCache().get("schemeIsChanged");
		if (migrateProjectId != 0 && !"yes".equals(schemeIsChanged)) {
			// 选择了迁移项目
			boolean isModify = MigrateUserGuideProjectHelper.isEntryChanged(view, migrateProjectId);
			// Loads the selected project record so its objects can be rebuilt, with isModify
			// telling the builder whether the user has edited the entries.
			DynamicObject migrateProject = BusinessDataServiceHelper.loadSingle(migrateProjectId, projectFormId);
			// 从迁移项目中构建迁移对象数据
			mulSchemeMigObjects = MigrateUserGuideProjectHelper.buildMigObjFromProject(view, migrateProject, isModify);
		} else {
			// 未选择迁移项目或方案已变更，以多方案迁移为基础构建迁移对象数据
			mulSchemeMigObjects = MigrateUserGuideProjectHelper.buildMigObjFromMulScheme(view, true);
		}

		/*
		 * 步骤2：更新父级Id
		 */
		DynamicObject newDynObj = BusinessDataServiceHelper.newDynamicObject(projectFormId);
		// The alias of the "treeentryentity" entry type comes from a blank project object. It is
		// used only as the table name for the id mapping of the migration objects.
		String tableName = newDynObj.getDynamicObjectCollection("treeentryentity").getDynamicObjectType().getAlias();
		Map<Long, Object> idMappingMap = MigrateUserGuideProjectHelper.getIdMappingMap(mulSchemeMigObjects, tableName);

		// The execution tree is populated from the objects before the relation rows below. Those
		// rows are appended to the same "migtreeentryentity" collection afterwards.
		MigrateUserGuideProjectHelper.setMigExecEntry(view, mulSchemeMigObjects, idMappingMap, "dmw_migratescheme");

		/*
		 * 构建BOTP中间表初始化及BOTP执行分录数据
		 */
		needMidTableMigration(view);

		// Each loop below walks all objects for one relation kind, so the rows end up grouped by
		// kind. The order is: the mid-table row, then every BOTP row, every DAP row, every
		// approval-record row and every recovery row.
		for (int i = 0; i < mulSchemeMigObjects.size(); i++) {
			needBotpMigration(view, mulSchemeMigObjects, i);
		}

		// 构建DAP执行分录数据
		for (int i = 0; i < mulSchemeMigObjects.size(); i++) {
			needDapMigration(view, mulSchemeMigObjects, i);
		}

		// 构建审批记录执行分录数据
		for (int i = 0; i < mulSchemeMigObjects.size(); i++) {
			needRecordMigration(view, mulSchemeMigObjects, i);
		}

		// 构建失效数据启用执行分录数据
		for (int i = 0; i < mulSchemeMigObjects.size(); i++) {
			needDisableMigration(view, mulSchemeMigObjects, i);
		}

		// 更新view视图
		DynamicObjectCollection execEntries = modal.getEntryEntity("migtreeentryentity");
		// The appended rows exist only in the model until the entry cache is refreshed and the
		// entry control is redrawn.
		modal.updateEntryCache(execEntries);
		view.updateView("migtreeentryentity");
	}

	/**
	 * @description 判断是否迁移BOTP关系
	 *
	 * @param view 视图对象
	 * @param row 行号
	 * @param isSupport 修改后的值
	 */
	public static void judgeBotpMigration(IFormView view, int row, boolean isSupport) {
		IDataModel modal = view.getModel();
		// Only a box switched on is checked against the object. A box switched off needs no check,
		// but it is still recorded below.
		if (isSupport) {
			String migModel = (String) modal.getValue("migrationmodel"); // 迁移方案
			// When migrationmodel is "A", the object's "migbotpini" flag decides. Any other value
			// uses "migbotpall". The same split appears in every relation kind.
			String migMark = "A".equals(migModel) ? "migbotpini" : "migbotpall";
			judgeIfSupport(view, row, migMark, "migbotp");
		}

		// 记录修改值
		recordChangeData(view, modal.getEntryEntity("treeentryentity"), new int[]{row}, false);
	}

	/**
	 * @description 判断是否迁移DAP 关系
	 *
	 * @param view 视图对象
	 * @param row 行号
	 * @param isSupport 修改后的值
	 */
	public static void judgeDapMigration(IFormView view, int row, boolean isSupport) {
		IDataModel modal = view.getModel();
		if (isSupport) {
			String migModel = (String) modal.getValue("migrationmodel"); // 迁移方案
			String migMark = "A".equals(migModel) ? "migdapini" : "migdapall";
			judgeIfSupport(view, row, migMark, "migdap");
		}

		// 记录修改值
		recordChangeData(view, modal.getEntryEntity("treeentryentity"), new int[]{row}, false);
	}

	/**
	 * @description 判断是否迁移审批记录数据
	 *
	 * @param view 视图对象
	 * @param row 行号
	 * @param isSupport 修改后的值
	 */
	public static void judgeRecordMigration(IFormView view, int row, boolean isSupport) {
		IDataModel modal = view.getModel();

		if (isSupport) {
			String migModel = (String) modal.getValue("migrationmodel"); // 迁移方案
			String migMark = "A".equals(migModel) ? "migrecordini" : "migrecordall";
			judgeIfSupport(view, row, migMark, "migrecord");
		}

		// 记录修改值
		recordChangeData(view, modal.getEntryEntity("treeentryentity"), new int[]{row}, false);
	}

	/**
	 * @description 判断是否迁移失效数据启用
	 *
	 * @param view 视图对象
	 * @param row 行号
	 * @param isSupport 修改后的值
	 * @param attrName 迁移模型字段标识
	 * @param columnName 迁移对象列标识
	 */
	public static void judgeInvalidMigration(IFormView view, int row, boolean isSupport, String attrName,
			String columnName) {
		IDataModel modal = view.getModel();
		if (isSupport) {
			// 迁移方案/失效数据启用/失效数据禁用, 判断修改值
			judgeIfSupport(view, row, attrName, columnName);

		}

		// 记录修改值
		recordChangeData(view, modal.getEntryEntity("treeentryentity"), new int[]{row}, false);
	}

	/**
	 * @description 修改数据的时候的单选框判断
	 *
	 * @param view 视图对象
	 * @param row 行号
	 * @param migMark 当前迁移模型
	 * @param supportMark 修改值字段标识
	 */
	public static void judgeIfSupport(IFormView view, int row, String migMark, String supportMark) {
		// 获取迁移对象
		IDataModel modal = view.getModel();
		DynamicObjectCollection scopeEntries = modal.getEntryEntity("treeentryentity");
		// row must be a valid index into the scope entries; no bounds check is made.
		DynamicObject scopeEntry = (DynamicObject) scopeEntries.get(row);
		DynamicObject migObj = scopeEntry.getDynamicObject("migrateobject");
		// A scope row can reference a migration object that no longer loads. The user is warned
		// and the box is left untouched.
		if (migObj == null) {
			view.showTipNotification(
					ResManager.loadKDString("迁移对象可能已被删除。", "MigrateUserGuideRelationHelper_3", "imsc-dmw-platform"));
			return;
		}
		// 迁移对象对应的是否支持属性
		boolean ifSupport = migObj.getBoolean(migMark);
		// The box is only ever forced off, never on. For example, ticking migbotp on an object
		// whose "migbotpall" is false sets the cell back to false and redraws it.
		if (!ifSupport) {
			modal.setValue(supportMark, false, row);
			view.updateView(supportMark, row);
		}
	}

	/**
	 * @description 构建BOTP执行分录数据
	 *
	 * @param view 视图对象
	 * @param mulSchemeMigObjects 迁移对象
	 * @param row 当前行
	 */
	private static void needBotpMigration(IFormView view, DynamicObjectCollection mulSchemeMigObjects, int row) {
		IDataModel modal = view.getModel();
		// 迁移模型
		String migModel = (String) modal.getValue("migrationmodel");
		String initType;
		String schemeId;
		String botpType;
		// The "A" model reads the init-side type, scheme and support fields of the object; every
		// other model reads the all-side fields.
		if ("A".equals(migModel)) {
			initType = "inittypebotp";
			schemeId = "initschemebotpid";
			botpType = "migbotpini";
		} else {
			initType = "alltypebotp";
			schemeId = "allschemebotpid";
			botpType = "migbotpall";
		}

		// 迁移对象
		DynamicObject migObj = ((DynamicObject) mulSchemeMigObjects.get(row)).getDynamicObject("migrateobject");
		if (migObj == null) {
			return;
		}

		// 迁移botp关系
		String isSupport = getModifyRecord(view, migObj, botpType);
		if (!Boolean.parseBoolean(isSupport)) {
			return;
		}

		String name = ResManager.loadKDString("botp关系", "MigrateUserGuideRelationHelper_0", "imsc-dmw-platform");
		// The row name is the object's name with the localized relation label appended, and the
		// scheme fields are taken from the object.
		needRelationMigration(view, migObj, name, initType, schemeId);
	}

	/**
	 * @description 构建DAP执行分录数据
	 *
	 * @param view 视图对象
	 * @param mulSchemeMigObjects 迁移对象
	 * @param row 当前行
	 */
	private static void needDapMigration(IFormView view, DynamicObjectCollection mulSchemeMigObjects, int row) {
		IDataModel modal = view.getModel();
		// 迁移模型
		String migModel = (String) modal.getValue("migrationmodel");
		String initType;
		String schemeId;
		String dapType;
		if ("A".equals(migModel)) {
			initType = "inittypedap";
			schemeId = "initschemedapid";
			dapType = "migdapini";
		} else {
			initType = "alltypedap";
			schemeId = "allschemedapid";
			dapType = "migdapall";
		}

		// 迁移对象
		DynamicObject migObj = ((DynamicObject) mulSchemeMigObjects.get(row)).getDynamicObject("migrateobject");
		if (migObj == null) {
			return;
		}

		// 判断是否迁移dap关系
		String isSupport = getModifyRecord(view, migObj, dapType);
		if (!Boolean.parseBoolean(isSupport)) {
			return;
		}

		String name = ResManager.loadKDString("dap关系", "MigrateUserGuideRelationHelper_1", "imsc-dmw-platform");
		// Same row shape as the BOTP case, only with the DAP type, scheme and support fields.
		needRelationMigration(view, migObj, name, initType, schemeId);
	}

	/**
	 * @description 构建审批记录执行分录数据
	 *
	 * @param view 视图对象
	 * @param mulSchemeMigObjects 迁移对象
	 * @param row 当前行
	 */
	private static void needRecordMigration(IFormView view, DynamicObjectCollection mulSchemeMigObjects, int row) {
		IDataModel modal = view.getModel();
		// 迁移模型
		String migModel = (String) modal.getValue("migrationmodel");
		String initType;
		String schemeId;
		String recordType;
		if ("A".equals(migModel)) {
			initType = "inittyperecord";
			schemeId = "initschemerecordid";
			recordType = "migrecordini";
		} else {
			initType = "alltyperecord";
			schemeId = "allschemerecordid";
			recordType = "migrecordall";
		}

		// 迁移对象
		DynamicObject migObj = ((DynamicObject) mulSchemeMigObjects.get(row)).getDynamicObject("migrateobject");
		if (migObj == null) {
			return;
		}

		// 判断是否迁移审批记录
		String isSupport = getModifyRecord(view, migObj, recordType);
		if (!Boolean.parseBoolean(isSupport)) {
			return;
		}

		String name = ResManager.loadKDString("审批记录", "MigrateUserGuideRelationHelper_2", "imsc-dmw-platform");
		// Same row shape as the BOTP case, only with the approval-record fields.
		needRelationMigration(view, migObj, name, initType, schemeId);
	}

	/**
	 * @description 构建失效数据启用执行分录数据
	 *
	 * @param view 视图对象
	 * @param mulSchemeMigObjects 迁移对象
	 * @param row 当前行
	 */
	private static void needDisableMigration(IFormView view, DynamicObjectCollection mulSchemeMigObjects, int row) {
		IDataModel modal = view.getModel();

		// 迁移对象
		DynamicObject migObj = ((DynamicObject) mulSchemeMigObjects.get(row)).getDynamicObject("migrateobject");
		if (migObj == null) {
			return;
		}

		// 判断是否迁移失效数据启用
		String isSupport = getModifyRecord(view, migObj, "disableinvaliddata");
		if (!Boolean.parseBoolean(isSupport)) {
			return;
		} else {
			// 迁移对象执行方式为"2"时, 不构建启用执行分录
			if ("2".equals(migObj.getString("executetype"))) {
				return;
			}
		}

		String name = ResManager.loadKDString("失效数据恢复", "MigrateUserGuideRelationHelper_8", "imsc-dmw-platform");
		String tableName = MigrateUserGuideProjectHelper.getMigObjectTableNameByUserGuide(view);// 迁移对象表名
		if (StringUtil.isNotEmpty(tableName)) {
			DynamicObjectCollection execEntries = modal.getEntryEntity("migtreeentryentity");
			DynamicObject execEntry = execEntries.addNew();
			execEntry.set("id", DbUtil.genLongId(tableName));
			execEntry.set("migratestatus", "A");
			execEntry.set("parentmigobj", migObj);
			execEntry.set("migrateobjname", migObj.getString("name") + name);
			// Unlike needRelationMigration, the scheme type and start scheme are fixed values
			// rather than fields of the object, and invalidatastatus is also set.
			execEntry.set("schemetype", "isc_service_flow");
			execEntry.set(String.join("_", "startscheme", "id"), DmwMigrateuserguide.ENABLE_SCHEME_ID);
			execEntry.set("migrateexecutetype", "1");
			execEntry.set("invalidatastatus", "2");
		}
	}

	/**
	 * @description 构建关联关系执行分录数据
	 *
	 * @param view 视图对象
	 * @param migObj 迁移对象
	 * @param name 执行分录名称后缀
	 * @param initType 方案类型字段标识
	 * @param schemeMark 关联方案Id字段标识
	 */
	public static void needRelationMigration(IFormView view, DynamicObject migObj, String name, String initType,
			String schemeMark) {
		String tableName = MigrateUserGuideProjectHelper.getMigObjectTableNameByUserGuide(view);// 迁移对象表名
		// With no migration-object table name, no id can be generated, so no row is appended.
		if (StringUtil.isNotEmpty(tableName)) {
			IDataModel modal = view.getModel();
			DynamicObjectCollection execEntries = modal.getEntryEntity("migtreeentryentity");
			DynamicObject execEntry = execEntries.addNew();
			// Each appended row gets an id from DbUtil.genLongId for the migration-object table,
			// with status "A" and execute type "1".
			execEntry.set("id", DbUtil.genLongId(tableName));
			execEntry.set("migratestatus", "A");
			execEntry.set("parentmigobj", migObj);
			execEntry.set("migrateobjname", migObj.getString("name") + name);
			// initType and schemeMark are field names on the migration object. For the DAP case
			// under model "A", schemetype is read from "inittypedap" and the start scheme from
			// "initschemedapid".
			execEntry.set("schemetype", migObj.getString(initType));
			// Joining the parts gives the field name "startscheme_id".
			execEntry.set(String.join("_", "startscheme", "id"), migObj.get(schemeMark));
			execEntry.set("migrateexecutetype", "1");
		}
	}

	/**
	 * @description 构建BOTP中间表初始化执行
	 *
	 * @param view 视图对象
	 */
	public static void needMidTableMigration(IFormView view) {
		IDataModel modal = view.getModel();
		DynamicObjectCollection scopeEntries = modal.getEntryEntity("treeentryentity");
		boolean ifMigMidTable = false;
		// Reads the current checkbox cells rather than the cached edits. One row with BOTP or DAP
		// ticked is enough, and no row is added when the scope is empty.
		for (DynamicObject scopeEntry : scopeEntries) {
			if (scopeEntry.getBoolean("migbotp") || scopeEntry.getBoolean("migdap")) {
				ifMigMidTable = true;
				break;
			}
		}

		if (!ifMigMidTable) {
			return;
		}

		String tableName = MigrateUserGuideProjectHelper.getMigObjectTableNameByUserGuide(view);// 迁移对象表名
		if (StringUtil.isNotEmpty(tableName)) {
			DynamicObjectCollection execEntries = modal.getEntryEntity("migtreeentryentity");
			// At most one mid-table row is added per build, however many objects need BOTP or DAP.
			DynamicObject execEntry = execEntries.addNew();
			execEntry.set("id", DbUtil.genLongId(tableName));
			execEntry.set("migratestatus", "A");
			execEntry.set("migrateobjname",
					ResManager.loadKDString("IMSCBOTP中间表初始化（EAS-苍穹）。", "MigrateUserGuideRelationHelper_6",
							"imsc-dmw-platform"));
			execEntry.set("schemetype", "isc_service_flow");
			execEntry.set(String.join("_", "startscheme", "id"), SERVICEFLOWID);
			execEntry.set("migrateexecutetype", "1");
		}
	}

	/**
	 * @description 记录修改值Map结构: <迁移对象pkId, <modifyAttr, changeValue>>
	 *
	 * @param view 视图对象
	 * @param scopeEntries 树形列表分录
	 * @param rows 需要处理的行
	 * @param fromScheme 是否通过迁移方案触发
	 */
	public static void recordChangeData(IFormView view, DynamicObjectCollection scopeEntries, int[] rows,
			boolean fromScheme) {
		String objectMapMapStr = view.getPageCache().get("changeDataMark");
		// The cache holds the map as JSON. An absent value, or the literal "null", starts an empty
		// map.
		Map<Object, Map<String, String>> objectMapMap =
				(CommonUtils.isNull(objectMapMapStr) || "null".equals(objectMapMapStr)) ? new HashMap(8)
						: JSON.parseObject(objectMapMapStr, Map.class);

		for (int row : rows) {
			DynamicObject scopeEntry = (DynamicObject) scopeEntries.get(row);
			DynamicObject migObj = scopeEntry.getDynamicObject("migrateobject");
			// The user is warned and the method stops, so the cache write at the end is not
			// reached in this call.
			if (migObj == null) {
				view.showTipNotification(ResManager.loadKDString("迁移对象可能已被删除。",
						"MigrateUserGuideRelationHelper_3", "imsc-dmw-platform"));
				return;
			}

			// Any earlier edits of the same object are reused, so a later call adds to them rather
			// than replacing the whole entry.
			Map<String, String> dataMap =
					CommonUtils.isNull(objectMapMap.get(migObj.getPkValue())) ? new HashMap(8)
							: objectMapMap.get(migObj.getPkValue());

			// Calls from a scheme change refresh only the sort number and keep the checkbox values
			// recorded earlier. The judge methods store all five columns.
			if (!fromScheme) {
				dataMap.put("migbotp", scopeEntry.getString("migbotp"));
				dataMap.put("migdap", scopeEntry.getString("migdap"));
				dataMap.put("migrecord", scopeEntry.getString("migrecord"));
				dataMap.put("disableinvaliddata", scopeEntry.getString("disableinvaliddata"));
				dataMap.put("enableinvaliddata", scopeEntry.getString("enableinvaliddata"));
			}

			dataMap.put("sortnumexec", scopeEntry.getString("sortnumexec"));
			objectMapMap.put(migObj.getPkValue(), dataMap);
		}
		// The whole map is written back as JSON, replacing the previous cache value.
		view.getPageCache().put("changeDataMark", JSON.toJSONString(objectMapMap));
	}

	/**
	 * @description 获取记录中的修改值
	 *
	 * @param view 视图对象
	 * @param migObj 对比原值
	 * @param mark 字段标识
	 * @return java.lang.String 修改值/原始值
	 */
	public static String getModifyRecord(IFormView view, DynamicObject migObj, String mark) {
		String objectMapMapStr = view.getPageCache().get("changeDataMark");
		Map<Object, Map<String, String>> objectMapMap =
				(CommonUtils.isNull(objectMapMapStr) || "null".equals(objectMapMapStr)) ? new HashMap(8)
						: JSON.parseObject(objectMapMapStr, Map.class);

		// A cached entry for the object takes priority over the object's own field.
		if (objectMapMap.containsKey(migObj.getPkValue())) {
			String attribute;
			// The ini and all variants of a support flag map to the single scope column where the
			// user's choice is recorded. For example, "migdapall" reads "migdap", while any other
			// mark, such as "disableinvaliddata", is used as given.
			switch (mark) {
			case "migbotpini":
			case "migbotpall":
				attribute = "migbotp";
				break;
			case "migdapini":
			case "migdapall":
				attribute = "migdap";
				break;
			case "migrecordini":
			case "migrecordall":
				attribute = "migrecord";
				break;
			default:
				attribute = mark;
				break;
			}
			// Returns the stored string, or null when that attribute was never recorded for the
			// object.
			return objectMapMap.get(migObj.getPkValue()).get(attribute);
		} else {
			// With no recorded edit, the object's own flag is returned as a string for the caller
			// to parse.
			return migObj.getString(mark);
		}
	}
}
