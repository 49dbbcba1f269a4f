// Stand-in for the host platform (kd.bos): hears tree node clicks (the sources handle none).
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
}
