// Stand-in for the host platform (kd.bos): a form as its plug-ins see it.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    <T extends Control> T getControl(String key);

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    String getPageId();

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void close();

    void showTipNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void updateView();

    void updateView(String key);

    void setEnable(Boolean enable, String... keys);

    void setVisible(Boolean visible, String... keys);
}
