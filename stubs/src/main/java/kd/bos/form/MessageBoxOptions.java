// Stand-in for the host platform (kd.bos): the buttons of a confirm box.
package kd.bos.form;

public enum MessageBoxOptions {
    YesNo
}
