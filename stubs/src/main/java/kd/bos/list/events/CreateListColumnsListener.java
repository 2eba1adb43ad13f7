package kd.bos.list.events;

/**
 * Stand-in for the platform's listener through which a list control lets code add columns.
 */
public interface CreateListColumnsListener {
    void createListColumns(BeforeCreateListColumnsArgs e);
}
