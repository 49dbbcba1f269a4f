// Stand-in for the host platform (kd.bos): hears clicks.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    void click(EventObject evt);
}
