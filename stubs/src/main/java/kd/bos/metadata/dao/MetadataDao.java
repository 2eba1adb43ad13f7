package kd.bos.metadata.dao;

import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.OperationColumn;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;

/**
 * Stand-in for the platform's store of design-time metadata, read from the stand-in's metadata
 * files (kd.bos.entity.EntityMetadataCache): a form or entity's id is its number. A form's items
 * are one EntryAp per entry of the metadata, whose columns are one EntryFieldAp per field of the
 * entry (a TextField for "text" and "mtext" fields) followed by the keys the entry lists under
 * "operationcolumns" (its operation columns).
 */
public class MetadataDao {

    private MetadataDao() {
    }

    /** The id of the metadata of that number, null when there is none. */
    public static String getIdByNumber(String number, MetaCategory category) {
        // The category is ignored here and the number itself comes back as the id, unlike the
        // platform, which looks the number up among metadata of that category and returns the
        // stored metadata's own id.
        return EntityMetadataCache.getMetadataJson(number) == null ? null : number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        if (category == MetaCategory.Entity) {
            return new EntityMetadata(id);
        }
        FormMetadata form = new FormMetadata(id);
        JSONObject entries = EntityMetadataCache.getMetadataJson(id).getJSONObject("entries");
        if (entries != null) {
            for (String entryKey : entries.keySet()) {
                form.getItems().add(entryAp(entryKey, entries.getJSONObject(entryKey)));
            }
        }
        return form;
    }

    private static EntryAp entryAp(String entryKey, JSONObject entry) {
        EntryAp entryAp = new EntryAp();
        entryAp.setId(entryKey);
        entryAp.setKey(entryKey);
        JSONObject fields = entry.getJSONObject("fields");
        if (fields != null) {
            for (Map.Entry<String, Object> f : fields.entrySet()) {
                String kind = String.valueOf(f.getValue()).split("\\s+")[0];
                Field<?> field = "text".equals(kind) || "mtext".equals(kind) ? new TextField() : new Field<>();
                field.setId(f.getKey());
                field.setKey(f.getKey());
                field.setName(new LocaleString(f.getKey()));
                EntryFieldAp fieldAp = new EntryFieldAp();
                fieldAp.setId(f.getKey());
                fieldAp.setKey(f.getKey());
                fieldAp.setName(field.getName());
                fieldAp.setParentId(entryKey);
                fieldAp.setField(field);
                entryAp.getItems().add(fieldAp);
            }
        }
        JSONArray operationColumns = entry.getJSONArray("operationcolumns");
        if (operationColumns != null) {
            for (String key : operationColumns.toJavaList(String.class)) {
                ControlAp<?> column = new ControlAp<Object>() {
                    @Override
                    protected Control createRuntimeControl() {
                        return new OperationColumn();
                    }
                };
                column.setId(key);
                column.setKey(key);
                column.setParentId(entryKey);
                entryAp.getItems().add(column);
            }
        }
        return entryAp;
    }
}
