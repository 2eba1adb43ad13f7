package kd.bos.dataentity.entity;

import java.util.ArrayList;

/**
 * Stand-in for the platform's collection of data entities (entry rows, query results).
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
}
