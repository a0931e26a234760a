/*
 * Stand-in for the platform's IFormView: one open form page, its controls, show parameter and
 * page cache. The stand-in's implementation is kd.bos.stub.form.FormView.
 */
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    String getPageId();

    <T extends FormShowParameter> T getFormShowParameter();

    <T extends Control> T getControl(String key);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int rowIndex, String... keys);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void updateView(String key);

    IPageCache getPageCache();

    <T> T getService(Class<T> type);

    IDataModel getModel();

    String getEntityId();

    IFormView getParentView();

    void showForm(FormShowParameter parameter);
    /** Has the client download the file at the URL. */
    void download(String url);

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showMessage(String message);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
                     ConfirmCallBackListener callBack, Map<Integer, String> buttonCaptions);

    default void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack) {
        showConfirm(message, null, options, ConfirmTypes.Default, callBack, null);
    }

    default void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
                             ConfirmCallBackListener callBack) {
        showConfirm(message, detail, options, confirmType, callBack, null);
    }

    /** Delivers the actions queued on the given page (forms shown from it...) to the client. */
    void sendFormAction(IFormView view);

    /** Runs an operation of the page (such as "refresh" of a list). */
    void invokeOperation(String operationKey);
}
