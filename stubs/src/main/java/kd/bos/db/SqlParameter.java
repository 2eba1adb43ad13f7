package kd.bos.db;

/**
 * Stand-in for the platform's named SQL parameter: parameters bind in their order to the ?s of
 * the statement; the name only documents it, the type (java.sql.Types) is used for null.
 */
public class SqlParameter {
    private final String name;
    private final int dbType;
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.name = name;
        this.dbType = dbType;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public int getDbType() {
        return dbType;
    }

    public Object getValue() {
        return value;
    }
}
