package kd.bos.list;

import java.util.ArrayList;

/**
 * Stand-in for the platform's primary keys a list is opened on (a linked query): the list shows
 * only these rows.
 */
public class LinkQueryPkIdCollection extends ArrayList<Object> {
    private static final long serialVersionUID = 1L;

    public void addLinkQueryPkId(Object pkId) {
        add(pkId);
    }
}
