package kd.bos.list.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.list.ListColumn;

/**
 * Stand-in for the platform's argument of CreateListColumnsListener: the list's columns, which
 * the listener may add to.
 */
public class BeforeCreateListColumnsArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<ListColumn> listColumns;

    public BeforeCreateListColumnsArgs(Object source, List<ListColumn> listColumns) {
        super(source);
        this.listColumns = listColumns;
    }

    public List<ListColumn> getListColumns() {
        return listColumns;
    }
}
