package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

/**
 * Stand-in for the platform's search box: the listeners told of the text the user enters.
 */
public class Search extends Control {
    private final List<SearchEnterListener> enterListeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        enterListeners.add(listener);
    }

    /** The user enters a text. */
    public void enter(String text) {
        SearchEnterEvent e = new SearchEnterEvent(this, text);
        for (SearchEnterListener listener : new ArrayList<>(enterListeners)) {
            listener.search(e);
        }
    }
}
