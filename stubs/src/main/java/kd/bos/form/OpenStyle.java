// Stand-in for the host platform (kd.bos): how a form is opened.
package kd.bos.form;

public class OpenStyle {
    /** The stand-in has no screen: every form is shown the same way. */
    public void setShowType(ShowType showType) {
    }
}
