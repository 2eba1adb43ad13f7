/*
 * Deploys local resources for the chosen migration schemes when OK is clicked. The selected scheme
 * ids are read from the view, and two maps are loaded for them: schemes grouped by source and
 * migration objects mapped to schemes. verifyFixedSource and then verifyScheme add entries to one
 * shared ordered map. If that map ends up with entries, the site connection is checked and the
 * import interface is opened with those entries. If it is empty, a tip says that deployment is
 * already complete.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.imsc.dmw.helper.tpl.MigrateUserGuideProjectHelper;
import kd.imsc.dmw.helper.tpl.MigrateUserGuideSourceVerifyHelper;
import kd.imsc.imbd.formplugin.tpl.ImbdDymicTplEditPlugin;

/**
 * 迁移向导 同步资源
 */
public class MigrateGuidanceSchemeFormPlugin extends ImbdDymicTplEditPlugin {

    private static final String MUL_MIGRATE_SCHEME = "mulmigratescheme";
    private static final String TREEENTRY_ENTITY = "treeentryentity";

    @Override
    public void registerListener(EventObject e) {
        // Both buttons are registered, but only btnok has a branch in this plugin.
        addClickListeners("btnok", "btncancel");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {

            // 获取迁移方案id
            Object[] schemeIds = MigrateUserGuideProjectHelper.getMulMigSchemeIds(getView());

            // 根据方案id 查询迁移方案
            Map<String, Set<Long>> schemeMap = MigrateUserGuideSourceVerifyHelper
                    .getSchemeIdMap("dmw_migratescheme_eas", schemeIds, "both");
            // 根据方案id 查询迁移对象与方案的对应关系
            Map<Long, Map<String, Object>> migObjSchemeMap = MigrateUserGuideSourceVerifyHelper
                    .getMigObjSchemeIdMap("dmw_migratescheme_eas", schemeIds, "both");
            // 迁移对象实体
            String migObjType = "dmw_migrateobject_eas";
            // Both verify calls write into this one map, which is the only input to the empty
            // check below. LinkedHashMap keeps entries in the order the two checks add them,
            // fixed-source entries first.
            Map<Object, Map<String, Object>> entryEntityMap = new LinkedHashMap<>(16);
            // 如果来源为固定，校验迁移对象id和版本号
            MigrateUserGuideSourceVerifyHelper.verifyFixedSource(migObjType, schemeMap, entryEntityMap);
            // 校验迁移方案
            MigrateUserGuideSourceVerifyHelper.verifyScheme(migObjType, schemeMap, migObjSchemeMap, entryEntityMap);

            // An empty map means neither check found anything to deploy.
            if (!entryEntityMap.isEmpty()) {

                // The connectivity result is only passed on to openImportInterface together with
                // the collected entries.
                boolean isConnected = MigrateUserGuideSourceVerifyHelper.verifyWebsite();
                // 调用动态接口
                MigrateUserGuideSourceVerifyHelper.openImportInterface(this, this.getView(), isConnected, entryEntityMap);
            } else {
                // Uses a localized message, loaded by resource key from the imsc-dmw-platform
                // project.
                this.getView().showTipNotification(ResManager.loadKDString("所选EAS迁移方案本地资源已部署完成，无须再次操作。",
                        "MigrateGuidanceSchemeFormPlugin_0", "imsc-dmw-platform", new Object[0]));
            }
        }
    }
}
