package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;

/**
 * Stand-in for the platform's metadata cache, and the reader of the stand-in's metadata files.
 *
 * <p>One JSON file per form or entity id on the class path at {@code metadata/<id>.json}:
 * <pre>
 * {"name": "shown name (optional)",
 *  "table": "t_dmw_x",                      (absent: a dynamic form, never stored)
 *  "pk": "text",                            (optional: the key is a text, see below)
 *  "fields": {"billno": "text", "name": "mtext", "amount": "decimal", "qty": "int", "seq2": "long",
 *             "enable": "bool", "createtime": "date", "org": "ref bos_org",
 *             "orgs": "mulref bos_org", "status": "combo A:Saved,B:Submitted",
 *             "scheme": "itemclass schemetype"},
 *  "entries": {"entryentity": {"table": "t_dmw_xentry", "fields": {...}, "entries": {...}}},
 *  "plugins": ["form plug-in class", ...],
 *  "operations": {"save": {"plugins": [...], "validators": [...]}}}
 * </pre>
 * Types and columns: every type has "id" (main: column fid; entry row: fentryid, with fid the parent
 * and fseq for "seq"; sub-entry row: fdetailid, with fentryid the parent and fseq); field x is
 * column fx, of SQL type varchar (text, mtext, combo), decimal(38,10), int, bigint (long), char(1)
 * '1'/'0' (bool), timestamp (date); "ref X" is column fxid holding X's id, its value a data entity
 * of X; "itemclass T" is a reference like "ref" whose entity is, row by row, the value of the row's
 * field T (column fxid); a spec ending in " @fcol" names its column where the project's SQL reads
 * another one
 * ({@code "checkitem": "ref dmw_migratecheckitem_eas @fcheckitem"}); "mulref X" is table {@code <owner table>_<x>} with fpkid (property "pkid"), the owner's key
 * column and fbasedataid (a ref X property "fbasedataid"). "mtext" holds a LocaleString, stored as
 * plain text. {@code "pk": "text"} makes the entity's key a text (column fid varchar, a new data
 * entity's id "", which the caller sets: none is generated), and every "ref" or "mulref" column
 * pointing at it (fxid, fbasedataid) varchar too; such an entity has no entries. "plugins" and
 * "operations" are read by the form and operation parts through
 * {@link #getMetadataJson(String)}.
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> TEXT_KEYS = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    /** The raw metadata of a form or entity, null when it has no file. */
    public static JSONObject getMetadataJson(String id) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + id + ".json")) {
            if (in == null) {
                return null;
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("metadata/" + id + ".json", e);
        }
    }

    /**
     * The operation of the entity with this key, as its metadata describes it ("plugins",
     * "validators", ...) plus its "key"; null when the entity has no such operation.
     */
    public static Map<String, Object> getDataEntityOperate(String entityNumber, String operateKey) {
        JSONObject json = getMetadataJson(entityNumber);
        JSONObject operations = json == null ? null : json.getJSONObject("operations");
        JSONObject operate = operations == null ? null : operations.getJSONObject(operateKey);
        if (operate == null) {
            return null;
        }
        Map<String, Object> result = new java.util.HashMap<>(operate);
        result.put("key", operateKey);
        return result;
    }

    /** The main entity type of a form or entity; throws when it has no metadata file. */
    public static MainEntityType getDataEntityType(String id) {
        MainEntityType type = TYPES.get(id);
        if (type == null) {
            JSONObject json = getMetadataJson(id);
            if (json == null) {
                throw new IllegalArgumentException("No metadata for entity " + id + " (metadata/" + id + ".json)");
            }
            type = new MainEntityType(id);
            if (json.containsKey("name")) {
                type.setDisplayName(new LocaleString(json.getString("name")));
            }
            read(type, json, 0);
            MainEntityType known = TYPES.putIfAbsent(id, type);
            type = known == null ? type : known;
        }
        return type;
    }

    /** True when the entity's metadata says {@code "pk": "text"}. */
    public static boolean isTextKey(String id) {
        return TEXT_KEYS.computeIfAbsent(id, k -> {
            JSONObject json = getMetadataJson(k);
            return json != null && "text".equals(json.getString("pk"));
        });
    }

    private static final String[] PK_COLUMNS = {"fid", "fentryid", "fdetailid"};

    private static void read(DynamicObjectType type, JSONObject json, int level) {
        String table = json.getString("table");
        type.setAlias(table);
        String pkColumn = PK_COLUMNS[Math.min(level, 2)];
        DynamicProperty id = new DynamicProperty("id");
        id.setName("id");
        id.setAlias(pkColumn);
        id.setTextKey(level == 0 && "text".equals(json.getString("pk")));
        type.registerSimpleProperty(id);
        if (level > 0) {
            type.setParentColumn(PK_COLUMNS[Math.min(level - 1, 2)]);
            DynamicProperty seq = new DynamicProperty("seq");
            seq.setName("seq");
            seq.setAlias("fseq");
            type.registerSimpleProperty(seq);
        }
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) {
            for (Map.Entry<String, Object> f : fields.entrySet()) {
                String name = f.getKey();
                String spec = String.valueOf(f.getValue()).trim();
                if (spec.startsWith("mulref ")) {
                    type.registerCollectionProperty(mulref(type, name, spec.substring(7).trim(), pkColumn));
                    continue;
                }
                int at = spec.lastIndexOf(" @");
                String column = at < 0 ? null : spec.substring(at + 2).trim();
                DynamicProperty p = field(type.getName(), name, at < 0 ? spec : spec.substring(0, at).trim());
                p.setName(name);
                p.setAlias(column != null ? column : "f" + name + (p instanceof BasedataProp ? "id" : ""));
                type.registerSimpleProperty(p);
            }
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (Map.Entry<String, Object> e : entries.entrySet()) {
                EntryType entryType = new EntryType(e.getKey());
                read(entryType, (JSONObject) e.getValue(), level + 1);
                EntryProp p = new EntryProp(entryType);
                p.setName(e.getKey());
                p.setAlias("");
                type.registerCollectionProperty(p);
            }
        }
    }

    private static DynamicProperty field(String entity, String name, String spec) {
        String kind = spec.split("\\s+", 2)[0];
        switch (kind) {
            case "text":
                return new TextProp();
            case "mtext":
                return new MuliLangTextProp();
            case "decimal":
                return new DecimalProp();
            case "int":
                return new IntegerProp();
            case "long":
                return new LongProp();
            case "bool":
                return new BooleanProp();
            case "date":
                return new DateTimeProp();
            case "ref":
                BasedataProp ref = new BasedataProp(spec.substring(3).trim());
                ref.setTextKey(isTextKey(ref.getBaseEntityId()));
                return ref;
            case "itemclass":
                return new ItemClassProp(spec.substring(9).trim());
            case "combo":
                ComboProp combo = new ComboProp();
                String items = spec.substring(5).trim();
                for (String item : items.isEmpty() ? new String[0] : items.split(",")) {
                    String[] vn = item.split(":", 2);
                    combo.getComboItems().add(new ValueMapItem(vn[0].trim(), new LocaleString(vn.length > 1 ? vn[1].trim() : vn[0].trim())));
                }
                return combo;
            default:
                throw new IllegalArgumentException("Entity " + entity + ", field " + name + ": unknown type " + spec);
        }
    }

    private static MulBasedataProp mulref(DynamicObjectType owner, String name, String baseEntityId, String ownerPkColumn) {
        DynamicObjectType itemType = new DynamicObjectType(owner.getName() + "." + name);
        if (!owner.getAlias().isEmpty()) {
            itemType.setAlias(owner.getAlias() + "_" + name);
        }
        itemType.setParentColumn(ownerPkColumn);
        DynamicProperty pk = new DynamicProperty("id");
        pk.setName("pkid");
        pk.setAlias("fpkid");
        itemType.registerSimpleProperty(pk);
        BasedataProp ref = new BasedataProp(baseEntityId);
        ref.setName("fbasedataid");
        ref.setAlias("fbasedataid");
        ref.setTextKey(isTextKey(baseEntityId));
        itemType.registerSimpleProperty(ref);
        MulBasedataProp p = new MulBasedataProp(baseEntityId, itemType);
        p.setName(name);
        p.setAlias("");
        return p;
    }
}
