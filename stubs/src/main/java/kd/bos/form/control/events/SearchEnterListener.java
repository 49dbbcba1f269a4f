// Stand-in for the host platform (kd.bos): hears Enter in a search box.
package kd.bos.form.control.events;

public interface SearchEnterListener {
    void search(SearchEnterEvent e);
}
