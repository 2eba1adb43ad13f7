package kd.bos.orm.impl;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in part of the platform's ORM: reads and writes data entities on the tables of their
 * metadata (see EntityMetadataCache), and runs flat queries (see Query). A loaded data entity has
 * its entries, sub-entries and multi-select rows, and its references loaded two levels deep (a
 * reference's own references, those of its entries too, are loaded; theirs hold only the key).
 * Saving writes the main row (insert or update by key) and replaces the rows of its entries,
 * keeping their keys; a key of 0 gets a new id, a text key (EntityMetadataCache, "pk") none.
 */
public class Orm {

    private Orm() {
    }

    /** One flat row per result row, keyed by the selector text or its alias ("a.b c" or "a.b as c"). */
    public static DynamicObjectCollection query(String entity, String selectors, QFilter[] filters, String orderBy, int top) {
        MainEntityType main = EntityMetadataCache.getDataEntityType(entity);
        Query q = new Query(main);
        List<String> keys = new ArrayList<>();
        List<Query.Column> columns = new ArrayList<>();
        for (String sel : selectors.split(",")) {
            sel = sel.trim();
            if (sel.isEmpty()) {
                continue;
            }
            String[] words = sel.split("\\s+");
            String path = words[0];
            String key = words.length == 1 ? path : words[words.length - 1];
            keys.add(key);
            columns.add(q.column(path));
        }
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(columns.get(i).sql);
        }
        String where = q.where(filters);
        String order = q.orderBy(orderBy);
        sql.append(" FROM ").append(q.getFrom()).append(" WHERE ").append(where);
        if (!order.isEmpty()) {
            sql.append(" ORDER BY ").append(order);
        }
        if (top > 0) {
            sql.append(" OFFSET 0 ROWS FETCH NEXT ").append(top).append(" ROWS ONLY");
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (int i = 0; i < keys.size(); i++) {
            DynamicProperty p = new DynamicProperty(flatKind(columns.get(i).kind));
            p.setName(keys.get(i));
            rowType.registerSimpleProperty(p);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        run(sql.toString(), q.getParams(), rs -> {
            while (rs.next()) {
                DynamicObject row = new DynamicObject(rowType);
                for (int i = 0; i < keys.size(); i++) {
                    row.set(keys.get(i), value(rs.getObject(i + 1), flatKind(columns.get(i).kind)));
                }
                rows.add(row);
            }
        });
        return rows;
    }

    private static String flatKind(String kind) {
        switch (kind) {
            case "ref":
            case "id":
                return "long";
            case "mtext":
                return "text";
            default:
                return kind;
        }
    }

    /** The keys of the matching data entities, in order, each once; top &lt;= 0 means all. */
    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        MainEntityType main = EntityMetadataCache.getDataEntityType(entity);
        if (main.getAlias().isEmpty()) {
            return new ArrayList<>();
        }
        Query q = new Query(main);
        String where = q.where(filters);
        String order = q.orderBy(orderBy);
        String sql = "SELECT t0." + main.getPrimaryKey().getAlias() + (order.isEmpty() ? "" : ", " + order.replaceAll("(?i) (asc|desc)", ""))
                + " FROM " + q.getFrom() + " WHERE " + where + (order.isEmpty() ? "" : " ORDER BY " + order);
        Set<Object> ids = new LinkedHashSet<>();
        run(sql, q.getParams(), rs -> {
            while (rs.next() && (top <= 0 || ids.size() < top)) {
                ids.add(rs.getObject(1));
            }
        });
        return new ArrayList<>(ids);
    }

    /** The full data entities of the keys, in the keys' order; missing keys are left out. */
    public static DynamicObject[] load(MainEntityType type, List<?> ids) {
        return load(type, ids, 0, new HashMap<>()).toArray(new DynamicObject[0]);
    }

    private static List<DynamicObject> load(MainEntityType type, List<?> ids, int depth, Map<String, DynamicObject> loaded) {
        if (ids.isEmpty() || type.getAlias().isEmpty()) {
            return new ArrayList<>();
        }
        Tables.ensure(type);
        if (((DynamicProperty) type.getPrimaryKey()).isTextKey()) {
            ids = ids.stream().map(String::valueOf).collect(java.util.stream.Collectors.toList());
        }
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        readRows(type, type.getPrimaryKey().getAlias(), ids, null, byId, depth, loaded);
        List<DynamicObject> result = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject o = byId.get(key(id));
            if (o != null) {
                result.add(o);
            }
        }
        return result;
    }

    private static Object key(Object id) {
        if (id instanceof String && ((String) id).matches("-?\\d{1,18}")) {
            return Long.parseLong((String) id);
        }
        return id instanceof Number ? (Object) ((Number) id).longValue() : id;
    }

    /** Reads the rows of a type whose column is one of the values, with their children. */
    private static void readRows(DynamicObjectType type, String column, List<?> values, Map<Object, DynamicObject> parents,
                                 Map<Object, DynamicObject> byId, int depth, Map<String, DynamicObject> loaded) {
        List<DynamicObject> rows = new ArrayList<>();
        for (int from = 0; from < values.size(); from += 500) {
            List<?> part = values.subList(from, Math.min(values.size(), from + 500));
            StringBuilder sql = new StringBuilder("SELECT * FROM ").append(type.getAlias()).append(" WHERE ").append(column).append(" IN (");
            for (int i = 0; i < part.size(); i++) {
                sql.append(i == 0 ? "?" : ",?");
            }
            sql.append(')');
            if (type.getProperties().get("seq") != null) {
                sql.append(" ORDER BY fseq");
            }
            List<Object> params = new ArrayList<>(part);
            run(sql.toString(), params, rs -> {
                while (rs.next()) {
                    DynamicObject o = new DynamicObject(type);
                    for (IDataEntityProperty p : type.getProperties()) {
                        if (p instanceof DynamicCollectionProperty || p.getAlias().isEmpty()) {
                            continue;
                        }
                        String kind = ((DynamicProperty) p).getKind();
                        Object v = rs.getObject(p.getAlias());
                        if ("ref".equals(kind)) {
                            o.set(p, v == null || Long.valueOf(0L).equals(v) || "".equals(v) ? null : v);
                        } else {
                            o.set(p, value(v, kind));
                        }
                    }
                    if (parents != null) {
                        DynamicObject parent = parents.get(key(rs.getObject(type.getParentColumn())));
                        if (parent != null) {
                            String prop = parent.getDataEntityType().getProperties().stream()
                                    .filter(p -> p instanceof DynamicCollectionProperty
                                            && ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType() == type)
                                    .findFirst().map(IDataEntityProperty::getName).orElse(null);
                            parent.getDynamicObjectCollection(prop).add(o);
                        }
                    }
                    rows.add(o);
                }
            });
        }
        Map<Object, DynamicObject> mine = new LinkedHashMap<>();
        for (DynamicObject o : rows) {
            mine.put(key(o.getPkValue()), o);
            byId.put(key(o.getPkValue()), o);
        }
        if (!mine.isEmpty()) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof DynamicCollectionProperty) {
                    DynamicObjectType item = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                    if (!item.getAlias().isEmpty()) {
                        readRows(item, item.getParentColumn(), new ArrayList<>(mine.keySet()), mine, new HashMap<>(), depth, loaded);
                    }
                }
            }
            fillRefs(type, rows, depth, loaded);
        }
    }

    /** Replaces the key-only references of the rows by the loaded data entities (two levels). */
    private static void fillRefs(DynamicObjectType type, List<DynamicObject> rows, int depth, Map<String, DynamicObject> loaded) {
        if (depth > 1) {
            return;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof BasedataProp)) {
                continue;
            }
            Map<String, List<DynamicObject>> byEntity = new LinkedHashMap<>();
            for (DynamicObject row : rows) {
                String entity = p instanceof ItemClassProp ? ((ItemClassProp) p).getBaseEntityId(row)
                    : ((BasedataProp) p).getBaseEntityId();
                if (entity != null) {
                    byEntity.computeIfAbsent(entity, k -> new ArrayList<>()).add(row);
                }
            }
            for (Map.Entry<String, List<DynamicObject>> e : byEntity.entrySet()) {
                fillRefs(p, EntityMetadataCache.getDataEntityType(e.getKey()), e.getValue(), depth, loaded);
            }
        }
    }

    /** Fills one reference property of the rows, all pointing to refType. */
    private static void fillRefs(IDataEntityProperty p, MainEntityType refType, List<DynamicObject> rows, int depth,
                                 Map<String, DynamicObject> loaded) {
        List<Object> missing = new ArrayList<>();
        for (DynamicObject row : rows) {
            DynamicObject ref = (DynamicObject) row.get(p);
            if (ref != null && !loaded.containsKey(refType.getName() + "#" + key(ref.getPkValue()))) {
                missing.add(key(ref.getPkValue()));
            }
        }
        for (DynamicObject o : load(refType, new ArrayList<>(new LinkedHashSet<>(missing)), depth + 1, loaded)) {
            loaded.put(refType.getName() + "#" + key(o.getPkValue()), o);
        }
        for (DynamicObject row : rows) {
            DynamicObject ref = (DynamicObject) row.get(p);
            if (ref != null) {
                DynamicObject full = loaded.get(refType.getName() + "#" + key(ref.getPkValue()));
                if (full != null) {
                    row.set(p, full);
                } else if (ref.getDataEntityType() != refType) {
                    full = new DynamicObject(refType);
                    full.set("id", ref.getPkValue());
                    row.set(p, full);
                }
            }
        }
    }

    /** Fills the references of data entities from the database (two levels). */
    public static void loadReferences(DynamicObjectType type, List<DynamicObject> rows) {
        fillRefs(type, rows, 0, new HashMap<>());
    }

    /** A database value as a data entity holds it (null as the kind's default). */
    static Object value(Object v, String kind) {
        if (v == null) {
            switch (kind) {
                case "text":
                case "combo":
                case "mtext":
                    return "";
                case "decimal":
                    return BigDecimal.ZERO;
                case "int":
                case "seq":
                    return 0;
                case "long":
                case "id":
                case "ref":
                    return 0L;
                case "bool":
                    return Boolean.FALSE;
                default:
                    return null;
            }
        }
        switch (kind) {
            case "bool":
                return "1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim());
            case "int":
            case "seq":
                return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
            case "long":
            case "ref":
                return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
            case "id":
                return v instanceof Number ? (Object) ((Number) v).longValue() : v;
            case "decimal":
                return v instanceof BigDecimal ? v : new BigDecimal(v.toString());
            case "text":
            case "combo":
            case "mtext":
                return v.toString();
            default:
                return v;
        }
    }

    /**
     * Saves the data entities (insert or update by key, entries replaced); returns them. One
     * transaction, as the platform's save: a reader never sees a record half written (closing the
     * pooled connection uncommitted rolls back).
     */
    public static void save(DynamicObject[] objects) {
        try (Connection c = DB.getConnection()) {
            c.setAutoCommit(false);
            for (DynamicObject o : objects) {
                DynamicObjectType type = o.getDynamicObjectType();
                if (type.getAlias().isEmpty()) {
                    continue;
                }
                if (type instanceof MainEntityType) {
                    Tables.ensure((MainEntityType) type);
                }
                Object pk = newKey(o);
                String pkCol = type.getPrimaryKey().getAlias();
                boolean exists;
                try (PreparedStatement ps = c.prepareStatement("SELECT 1 FROM " + type.getAlias() + " WHERE " + pkCol + " = ?")) {
                    ps.setObject(1, pk);
                    try (ResultSet rs = ps.executeQuery()) {
                        exists = rs.next();
                    }
                }
                if (exists) {
                    deleteChildren(c, type, Collections.singletonList(pk));
                    update(c, type, o);
                } else {
                    insert(c, type, o, null, 0);
                }
                insertChildren(c, type, o);
            }
            c.commit();
        } catch (SQLException e) {
            throw new IllegalStateException("Save: " + e.getMessage(), e);
        }
    }

    private static Object newKey(DynamicObject o) {
        Object pk = o.getPkValue();
        if (((DynamicProperty) o.getDynamicObjectType().getPrimaryKey()).isTextKey()) {
            return pk;
        }
        if (pk == null || "".equals(pk) || pk instanceof Number && ((Number) pk).longValue() == 0L) {
            pk = DB.genGlobalLongId();
            o.set(o.getDynamicObjectType().getPrimaryKey(), pk);
        }
        return pk;
    }

    private static void insertChildren(Connection c, DynamicObjectType type, DynamicObject o) throws SQLException {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                if (item.getAlias().isEmpty()) {
                    continue;
                }
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) o.get(p)) {
                    newKey(row);
                    insert(c, item, row, o.getPkValue(), seq++);
                    insertChildren(c, item, row);
                }
            }
        }
    }

    private static void insert(Connection c, DynamicObjectType type, DynamicObject o, Object parentPk, int seq) throws SQLException {
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        if (type.getParentColumn() != null) {
            cols.add(type.getParentColumn());
            vals.add(parentPk);
            if (type.getProperties().get("seq") != null) {
                o.set("seq", seq);
            }
        }
        columns(type, o, cols, vals);
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(type.getAlias()).append(" (")
                .append(String.join(", ", cols)).append(") VALUES (");
        for (int i = 0; i < cols.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        execute(c, sql.append(')').toString(), vals);
    }

    private static void update(Connection c, DynamicObjectType type, DynamicObject o) throws SQLException {
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        columns(type, o, cols, vals);
        StringBuilder sql = new StringBuilder("UPDATE ").append(type.getAlias()).append(" SET ");
        for (int i = 0; i < cols.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(cols.get(i)).append(" = ?");
        }
        sql.append(" WHERE ").append(type.getPrimaryKey().getAlias()).append(" = ?");
        vals.add(o.getPkValue());
        execute(c, sql.toString(), vals);
    }

    private static void columns(DynamicObjectType type, DynamicObject o, List<String> cols, List<Object> vals) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty || p.getAlias().isEmpty()) {
                continue;
            }
            Object v = o.get(p);
            String kind = ((DynamicProperty) p).getKind();
            if ("ref".equals(kind)) {
                v = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
                v = v == null && !((DynamicProperty) p).isTextKey() ? 0L : v;
            } else if (v instanceof ILocaleString) {
                v = ((ILocaleString) v).getLocaleValue();
            } else if (v instanceof StringBuilder) {
                v = v.toString();
            } else if (v instanceof Boolean) {
                v = (Boolean) v ? "1" : "0";
            } else if (v instanceof Date && !(v instanceof Timestamp)) {
                v = new Timestamp(((Date) v).getTime());
            }
            cols.add(p.getAlias());
            vals.add(v);
        }
    }

    /** Deletes the data entities of the keys with their entries; returns how many were deleted. */
    public static int delete(MainEntityType type, List<?> ids) {
        if (ids.isEmpty() || type.getAlias().isEmpty()) {
            return 0;
        }
        Tables.ensure(type);
        try (Connection c = DB.getConnection()) {
            deleteChildren(c, type, ids);
            return deleteWhere(c, type.getAlias(), type.getPrimaryKey().getAlias(), ids);
        } catch (SQLException e) {
            throw new IllegalStateException("Delete: " + e.getMessage(), e);
        }
    }

    private static void deleteChildren(Connection c, DynamicObjectType type, List<?> pks) throws SQLException {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                if (item.getAlias().isEmpty()) {
                    continue;
                }
                List<Object> childIds = new ArrayList<>();
                String sql = "SELECT " + item.getPrimaryKey().getAlias() + " FROM " + item.getAlias() + " WHERE "
                        + item.getParentColumn() + " IN (" + marks(pks.size()) + ")";
                try (PreparedStatement ps = c.prepareStatement(sql)) {
                    DB.bind(ps, pks.toArray());
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            childIds.add(rs.getObject(1));
                        }
                    }
                }
                if (!childIds.isEmpty()) {
                    deleteChildren(c, item, childIds);
                }
                deleteWhere(c, item.getAlias(), item.getParentColumn(), pks);
            }
        }
    }

    private static int deleteWhere(Connection c, String table, String column, List<?> values) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + table + " WHERE " + column + " IN (" + marks(values.size()) + ")")) {
            DB.bind(ps, values.toArray());
            return ps.executeUpdate();
        }
    }

    private static String marks(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }

    private static void execute(Connection c, String sql, List<Object> vals) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            DB.bind(ps, vals.toArray());
            ps.executeUpdate();
        }
    }

    private interface RowReader {
        void read(ResultSet rs) throws SQLException;
    }

    private static void run(String sql, List<Object> params, RowReader reader) {
        try (Connection c = DB.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            DB.bind(ps, params.toArray());
            try (ResultSet rs = ps.executeQuery()) {
                reader.read(rs);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " SQL: " + sql, e);
        }
    }
}
