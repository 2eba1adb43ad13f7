package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Stand-in for the platform's event of text entered in a search box.
 */
public class SearchEnterEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private String text;

    public SearchEnterEvent(Object source, String text) {
        super(source);
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
