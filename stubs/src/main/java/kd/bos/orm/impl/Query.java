package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in part of the platform's ORM: turns property paths of an entity into columns of one SQL
 * statement, joining what the paths cross. "a" is column a of the main table ("id" its key); a
 * reference "r" alone gives the referenced key, "r.x" joins the referenced entity; an entry "e"
 * alone gives the entry row's key, "e.x" joins the entry table (one row per entry row); a
 * multi-select reference "m" joins its table ("m" alone and "m.fbasedataid" give the referenced
 * key, "m.fbasedataid.x" joins the referenced entity). A name that is not on the main entity is
 * looked up in its entries. "r_id" is the key of reference r. A text key (see
 * EntityMetadataCache, "pk") gives a column of kind text.
 */
public class Query {
    private final MainEntityType main;
    private final StringBuilder from;
    private final Map<String, String> joins = new LinkedHashMap<>();
    private final List<Object> params = new ArrayList<>();

    /** A column of the statement: its SQL expression and the kind of value it holds. */
    public static class Column {
        public final String sql;
        public final String kind;

        Column(String sql, String kind) {
            this.sql = sql;
            this.kind = kind;
        }
    }

    public Query(MainEntityType main) {
        this.main = main;
        if (main.getAlias().isEmpty()) {
            throw new IllegalArgumentException("Entity " + main.getName() + " has no table (a dynamic form)");
        }
        Tables.ensure(main);
        this.from = new StringBuilder(main.getAlias()).append(" t0");
    }

    public List<Object> getParams() {
        return params;
    }

    public String getFrom() {
        return from.toString();
    }

    /** The WHERE condition of the filters ("1=1" for none), its values added to the parameters. */
    public String where(QFilter[] filters) {
        StringBuilder sb = new StringBuilder("1=1");
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    sb.append(" AND (").append(f.toSql(p -> column(p).sql, params)).append(')');
                }
            }
        }
        return sb.toString();
    }

    /** "a desc, b" as SQL columns. */
    public String orderBy(String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            sb.append(sb.length() == 0 ? "" : ", ").append(column(words[0]).sql);
            if (words.length > 1) {
                sb.append(' ').append(words[1]);
            }
        }
        return sb.toString();
    }

    /**
     * The column of a property path, joining what it crosses; a number stands for itself, as in
     * QFilter("1", "=", 0).
     */
    public Column column(String path) {
        if (path.trim().matches("\\d+")) {
            return new Column(path.trim(), "int");
        }
        String[] segs = path.trim().split("\\.");
        DynamicObjectType type = main;
        String alias = "t0";
        String prefix = "";
        for (int i = 0; i < segs.length; i++) {
            String seg = segs[i];
            boolean last = i == segs.length - 1;
            IDataEntityProperty p = type.findProperty(seg);
            if (p == null && last && seg.endsWith("_id")) {
                IDataEntityProperty ref = type.findProperty(seg.substring(0, seg.length() - 3));
                if (ref instanceof BasedataProp) {
                    return new Column(alias + "." + ref.getAlias(), ((BasedataProp) ref).isTextKey() ? "text" : "ref");
                }
            }
            if (p == null && type == main) {
                String entry = entryOf(main, seg);
                if (entry != null) {
                    return column(entry + "." + path.trim());
                }
            }
            if (p == null && i > 0 && type.findProperty("fbasedataid") instanceof BasedataProp) {
                // A field of a multi-select base data's rows is that field of the base data (org.number).
                return column(String.join(".", java.util.Arrays.copyOfRange(segs, 0, i)) + ".fbasedataid."
                        + String.join(".", java.util.Arrays.copyOfRange(segs, i, segs.length)));
            }
            if (p == null) {
                throw new IllegalArgumentException("Entity " + main.getName() + " has no property " + path);
            }
            String kind = ((DynamicProperty) p).getKind();
            prefix = prefix + "." + seg;
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                String childAlias = join(prefix, item.getAlias(), item.getParentColumn(), alias + "." + type.getPrimaryKey().getAlias());
                type = item;
                alias = childAlias;
                if (last) {
                    return "mulref".equals(kind) ? new Column(alias + ".fbasedataid",
                            ((DynamicProperty) type.findProperty("fbasedataid")).isTextKey() ? "text" : "ref")
                            : new Column(alias + "." + type.getPrimaryKey().getAlias(), "id");
                }
            } else if (p instanceof BasedataProp && !last) {
                MainEntityType ref = EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId());
                Tables.ensure(ref);
                alias = join(prefix, ref.getAlias(), ref.getPrimaryKey().getAlias(), alias + "." + p.getAlias());
                type = ref;
            } else if (!last) {
                throw new IllegalArgumentException("Entity " + main.getName() + ": " + seg + " in " + path + " is not a reference or entry");
            } else {
                return new Column(alias + "." + p.getAlias(), ((DynamicProperty) p).isTextKey() ? "text" : kind);
            }
        }
        throw new IllegalArgumentException(path);
    }

    private String join(String prefix, String table, String column, String to) {
        String alias = joins.get(prefix);
        if (alias == null) {
            if (table.isEmpty()) {
                throw new IllegalArgumentException("Entity " + main.getName() + ": " + prefix.substring(1) + " has no table");
            }
            alias = "t" + (joins.size() + 1);
            joins.put(prefix, alias);
            from.append(" LEFT JOIN ").append(table).append(' ').append(alias)
                    .append(" ON ").append(alias).append('.').append(column).append(" = ").append(to);
        }
        return alias;
    }

    /** The path of the entry (or sub-entry) that has a property of that name, or null. */
    private static String entryOf(DynamicObjectType type, String name) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType item = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                String refName = name.endsWith("_id") ? name.substring(0, name.length() - 3) : null;
                if (item.findProperty(name) != null || refName != null && item.findProperty(refName) instanceof BasedataProp) {
                    return p.getName();
                }
                String deeper = entryOf(item, name);
                if (deeper != null) {
                    return p.getName() + "." + deeper;
                }
            }
        }
        return null;
    }
}
