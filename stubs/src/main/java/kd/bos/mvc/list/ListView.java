// Stand-in for the host platform (kd.bos): an open list of a bill form, run by the form's list plug-ins.
package kd.bos.mvc.list;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView {
    private int refreshCount;

    private ListView(FormShowParameter parameter) {
        super(parameter, null, true);
    }

    /** Host action: opens the list of a bill form. */
    public static ListView openList(String billFormId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(billFormId);
        return new ListView(parameter);
    }

    public void refresh() {
        refreshCount++;
    }

    public int getRefreshCount() {
        return refreshCount;
    }
}
