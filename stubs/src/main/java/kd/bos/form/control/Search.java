// Stand-in for the host platform (kd.bos): a search box.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> enterListeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        enterListeners.add(listener);
    }

    /** Host action: the user presses Enter with the text in the box. */
    public void enter(String text) {
        for (SearchEnterListener listener : enterListeners) {
            listener.search(new SearchEnterEvent(this, text));
        }
    }
}
