/*
 * Reads a form's import operation from the cached entity metadata and lists the class names of
 * that operation's plug-ins.
 */
package kd.imsc.dmw.plugin.formplugin.datacollect.impt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;

/**
 * The import operation of a form, as the platform's import service runs it.
 */
public class ImportUtil {

    /**
     * The key of the import operation of a form.
     */
    private static final String IMPORT_OPERATE_KEY = "importdata";

    private ImportUtil() {
    }

    /**
     * The form's import operation (its "plugins" among others); null when the form has none.
     */
    public static Map<String, Object> getImportOpInfo(String formId) {
        return EntityMetadataCache.getDataEntityOperate(formId, IMPORT_OPERATE_KEY);
    }

    /**
     * The class names of the import operation's plug-ins; empty without an operation.
     */
    public static List<String> getImportPlugin(Map<String, Object> importOpInfo) {
        List<String> plugins = new ArrayList<>(2);
        // A missing operation, or a plugins value that is not a list, leaves the list empty; each
        // element is turned into text with String.valueOf.
        if (importOpInfo != null && importOpInfo.get("plugins") instanceof List) {
            ((List<?>) importOpInfo.get("plugins")).forEach(plugin -> plugins.add(String.valueOf(plugin)));
        }
        return plugins;
    }
}
