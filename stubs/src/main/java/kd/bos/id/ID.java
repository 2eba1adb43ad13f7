package kd.bos.id;

import kd.bos.db.DB;

/**
 * Stand-in for the platform's id service: ids from the database's sequence.
 */
public class ID {

    private ID() {
    }

    public static long genLongId() {
        return DB.genGlobalLongId();
    }
}
