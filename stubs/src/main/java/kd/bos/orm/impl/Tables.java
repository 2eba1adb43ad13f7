package kd.bos.orm.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * Stand-in part of the platform's ORM: creates the tables of entities from their metadata
 * (EntityMetadataCache documents the columns). Before the first statement it creates the tables
 * of every metadata file on the class path; a table shared by two entities gets the columns of
 * both. An entity's preset records (the platform's shipped data) are saved when its tables are
 * created: {@code data/<id>.json} on the class path, a JSON array of records, each a map of field
 * name to value (a reference by its key), with their ids.
 */
public class Tables {
    private static final Logger LOG = Logger.getLogger(Tables.class.getName());
    private static final Set<String> DONE = ConcurrentHashMap.newKeySet();
    private static volatile boolean all;

    private Tables() {
    }

    /** Creates the tables of every entity that has a metadata file, once. */
    public static void ensureAll() {
        if (all) {
            return;
        }
        synchronized (Tables.class) {
            if (all) {
                return;
            }
            all = true;
            for (String id : metadataIds()) {
                try {
                    ensure(EntityMetadataCache.getDataEntityType(id));
                } catch (RuntimeException e) {
                    LOG.log(Level.WARNING, "metadata/" + id + ".json: " + e.getMessage(), e);
                }
            }
        }
    }

    /** Creates the missing tables and columns of an entity. */
    public static void ensure(MainEntityType type) {
        if (type.getAlias().isEmpty() || !DONE.add(type.getName())) {
            return;
        }
        try (Connection c = DB.rawConnection(); Statement s = c.createStatement()) {
            create(s, type);
        } catch (SQLException e) {
            DONE.remove(type.getName());
            throw new IllegalStateException("Tables of " + type.getName() + ": " + e.getMessage(), e);
        }
        savePresets(type);
    }

    private static void savePresets(MainEntityType type) {
        try (InputStream in = Tables.class.getClassLoader().getResourceAsStream("data/" + type.getName() + ".json")) {
            if (in == null) {
                return;
            }
            List<DynamicObject> records = new ArrayList<>();
            for (Object record : JSON.parseArray(new String(in.readAllBytes(), StandardCharsets.UTF_8))) {
                DynamicObject o = new DynamicObject(type);
                ((JSONObject) record).forEach(o::set);
                records.add(o);
            }
            Orm.save(records.toArray(new DynamicObject[0]));
        } catch (IOException e) {
            throw new IllegalStateException("data/" + type.getName() + ".json: " + e.getMessage(), e);
        }
    }

    private static void create(Statement s, DynamicObjectType type) throws SQLException {
        String table = type.getAlias();
        if (table.isEmpty()) {
            return;
        }
        DynamicProperty pk = (DynamicProperty) type.getPrimaryKey();
        s.execute("CREATE TABLE IF NOT EXISTS " + table + " (" + pk.getAlias() + (pk.isTextKey() ? " VARCHAR" : " BIGINT")
                + " NOT NULL PRIMARY KEY)");
        if (type.getParentColumn() != null) {
            s.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + type.getParentColumn() + " BIGINT DEFAULT 0");
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                create(s, ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType());
                continue;
            }
            String sqlType = ((DynamicProperty) p).isTextKey() ? "VARCHAR" : sqlType(((DynamicProperty) p).getKind());
            if (sqlType != null && !p.getAlias().isEmpty()) {
                s.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + p.getAlias() + " " + sqlType);
            }
        }
    }

    private static String sqlType(String kind) {
        switch (kind) {
            case "text":
            case "mtext":
            case "combo":
                return "VARCHAR";
            case "decimal":
                return "DECIMAL(38,10) DEFAULT 0";
            case "int":
            case "seq":
                return "INT DEFAULT 0";
            case "long":
            case "ref":
                return "BIGINT DEFAULT 0";
            case "bool":
                return "CHAR(1) DEFAULT '0'";
            case "date":
                return "TIMESTAMP";
            default:
                return null;
        }
    }

    /** The ids of every metadata/*.json on the class path. */
    public static Set<String> metadataIds() {
        Set<String> ids = new TreeSet<>();
        try {
            Enumeration<URL> roots = Tables.class.getClassLoader().getResources("metadata");
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if ("file".equals(url.getProtocol())) {
                    File[] files = new File(url.toURI()).listFiles((d, n) -> n.endsWith(".json"));
                    for (File f : files == null ? new File[0] : files) {
                        ids.add(f.getName().substring(0, f.getName().length() - 5));
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                        String n = e.nextElement().getName();
                        if (n.startsWith("metadata/") && n.endsWith(".json") && n.indexOf('/', 9) < 0) {
                            ids.add(n.substring(9, n.length() - 5));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Listing metadata: " + e.getMessage(), e);
        }
        return ids;
    }
}
