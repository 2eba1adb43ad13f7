package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;

/**
 * Stand-in for the platform's listener through which a list control lets code give it its own
 * row provider before it loads its rows.
 */
public interface CreateListDataProviderListener {
    void createListDataProvider(BeforeCreateListDataProviderArgs e);
}
