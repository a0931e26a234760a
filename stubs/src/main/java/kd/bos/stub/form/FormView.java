/*
 * Part of the platform stand-in: a plain form page (IFormView) with a page id, a show parameter, a
 * data model (may be null for a page without data, such as a progress dialog) and the page cache of
 * its page id. Controls are made on first use by key and kept: an entry of the model's record gets
 * an EntryGrid, a base data field of it a BasedataEdit, any other key a FieldEdit; other kinds (a
 * list's ListGridView, say) are added with addControl. What callers set is recorded and can be read
 * back: visibility, enable state (of a field, or of a field in one entry row), must-input (on the
 * FieldEdit), control metadata updates, the keys whose view was refreshed, the forms shown from the
 * page (their show parameters) and the notifications shown on it; its client view proxy
 * (ClientViewProxy) records the control methods invoked. Messages, confirm boxes (message, options,
 * callback and button captions), operations invoked on the page and the pages whose actions it
 * sent to the client are recorded too, and the URLs it had downloaded. A page opened from another
 * has that page as its parent view.
 */
package kd.bos.stub.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;

public class FormView implements IFormView {

    private final String pageId;
    private final FormShowParameter showParameter;
    private final IDataModel model;
    private final PageCache pageCache;
    private final ClientViewProxy clientViewProxy = new ClientViewProxy();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enable = new HashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private final List<String> updatedViews = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<Map<String, Object>> confirms = new ArrayList<>();
    private final List<String> invokedOperations = new ArrayList<>();
    private final List<IFormView> sentActions = new ArrayList<>();
    private final List<String> downloads = new ArrayList<>();
    private IFormView parentView;

    public FormView(String pageId, FormShowParameter showParameter, IDataModel model) {
        this.pageId = pageId == null ? UUID.randomUUID().toString().replace("-", "") : pageId;
        this.showParameter = showParameter == null ? new FormShowParameter() : showParameter;
        this.model = model;
        this.pageCache = new PageCache(this.pageId);
    }

    /** A page with a new page id. */
    public FormView(FormShowParameter showParameter, IDataModel model) {
        this(null, showParameter, model);
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends FormShowParameter> T getFormShowParameter() {
        return (T) showParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    /** The entity of the page's record, else the form id it was opened with. */
    @Override
    public String getEntityId() {
        if (model != null && model.getDataEntity() != null && model.getDataEntity().getDataEntityType() != null) {
            return model.getDataEntity().getDataEntityType().getName();
        }
        return showParameter.getFormId();
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    /** Makes the page one opened from the given page. */
    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    @Override
    public synchronized void showForm(FormShowParameter parameter) {
        if (parameter.getPageId() == null) {
            // the form opens as a page of its own, with a new page id
            parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        shownForms.add(parameter);
    }

    @Override
    public synchronized void download(String url) {
        downloads.add(url);
    }

    /** The URLs the page had the client download, in order. */
    public synchronized List<String> getDownloads() {
        return new ArrayList<>(downloads);
    }

    @Override
    public synchronized void showErrorNotification(String message) {
        notifications.add("error: " + message);
    }

    @Override
    public synchronized void showTipNotification(String message) {
        notifications.add("tip: " + message);
    }

    @Override
    public synchronized void showSuccessNotification(String message) {
        notifications.add("success: " + message);
    }

    @Override
    public synchronized void showMessage(String message) {
        notifications.add("message: " + message);
    }

    @Override
    public synchronized void showConfirm(String message, String detail, MessageBoxOptions options,
                                         ConfirmTypes confirmType, ConfirmCallBackListener callBack,
                                         Map<Integer, String> buttonCaptions) {
        Map<String, Object> confirm = new LinkedHashMap<>();
        confirm.put("message", message);
        confirm.put("detail", detail);
        confirm.put("options", options);
        confirm.put("confirmType", confirmType);
        confirm.put("callBack", callBack);
        confirm.put("buttonCaptions", buttonCaptions == null ? null : new HashMap<>(buttonCaptions));
        confirms.add(confirm);
    }

    @Override
    public synchronized void sendFormAction(IFormView view) {
        sentActions.add(view);
    }

    @Override
    public synchronized void invokeOperation(String operationKey) {
        invokedOperations.add(operationKey);
    }

    /** The confirm boxes shown on this page, in order (message, detail, options, confirmType, callBack, buttonCaptions). */
    public synchronized List<Map<String, Object>> getConfirms() {
        return new ArrayList<>(confirms);
    }

    /** The operations invoked on this page, in order. */
    public synchronized List<String> getInvokedOperations() {
        return new ArrayList<>(invokedOperations);
    }

    /** The pages whose actions this page sent to the client, in order. */
    public synchronized List<IFormView> getSentActions() {
        return new ArrayList<>(sentActions);
    }

    /** The show parameters of the forms shown from this page, in order. */
    public synchronized List<FormShowParameter> getShownForms() {
        return new ArrayList<>(shownForms);
    }

    /** The notifications and messages shown on this page, in order, each as "error: text", "tip: text", "success: text" or "message: text". */
    public synchronized List<String> getNotifications() {
        return new ArrayList<>(notifications);
    }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized <T extends Control> T getControl(String key) {
        Control control = controls.get(norm(key));
        if (control == null) {
            boolean entry = model instanceof DataModel && ((DataModel) model).isEntry(key);
            control = entry ? new EntryGrid() : isBasedata(key) ? new BasedataEdit() : new FieldEdit();
            addControl(key, control);
        }
        return (T) control;
    }

    private boolean isBasedata(String key) {
        DynamicObject data = model == null ? null : model.getDataEntity();
        return data != null && data.getDataEntityType() != null
                && data.getDataEntityType().getProperty(key) instanceof BasedataProp;
    }

    /** Puts a control on the page under the given key (replacing one made before). */
    public synchronized void addControl(String key, Control control) {
        control.setKey(key);
        control.setView(this);
        controls.put(norm(key), control);
    }

    @Override
    public synchronized void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(norm(key), value);
        }
    }

    @Override
    public synchronized void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enable.put(norm(key), value);
        }
    }

    @Override
    public synchronized void setEnable(Boolean value, int rowIndex, String... keys) {
        for (String key : keys) {
            enable.put(norm(key) + "#" + rowIndex, value);
        }
    }

    @Override
    public synchronized void updateControlMetadata(String key, Map<String, Object> metadata) {
        Map<String, Object> current = controlMetadata.get(norm(key));
        if (current == null) {
            current = new LinkedHashMap<>();
            controlMetadata.put(norm(key), current);
        }
        current.putAll(metadata);
    }

    @Override
    public synchronized void updateView(String key) {
        updatedViews.add(key);
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public <T> T getService(Class<T> type) {
        if (type.isInstance(pageCache)) {
            return type.cast(pageCache);
        }
        if (type.isInstance(model)) {
            return type.cast(model);
        }
        if (type.isInstance(clientViewProxy)) {
            return type.cast(clientViewProxy);
        }
        throw new IllegalArgumentException("no service " + type.getName() + " on page " + pageId);
    }

    /** The visibility last set for the key, or null when none was set. */
    public synchronized Boolean getVisible(String key) {
        return visible.get(norm(key));
    }

    /** The enable state last set for the key, or null when none was set. */
    public synchronized Boolean getEnable(String key) {
        return enable.get(norm(key));
    }

    /** The enable state last set for the key in one entry row, or null when none was set. */
    public synchronized Boolean getEnable(String key, int rowIndex) {
        return enable.get(norm(key) + "#" + rowIndex);
    }

    /** Whether the field's editor was made must-input. */
    public synchronized boolean isMustInput(String key) {
        Control control = controls.get(norm(key));
        return control instanceof FieldEdit && ((FieldEdit) control).isMustInput();
    }

    /** The control metadata set by updateControlMetadata, merged in order; empty when none. */
    public synchronized Map<String, Object> getControlMetadata(String key) {
        Map<String, Object> current = controlMetadata.get(norm(key));
        return current == null ? Collections.<String, Object>emptyMap() : new LinkedHashMap<>(current);
    }

    /** The keys refreshed by updateView, in call order. */
    public synchronized List<String> getUpdatedViews() {
        return new ArrayList<>(updatedViews);
    }

    private static String norm(String key) {
        return key.toLowerCase(Locale.ROOT);
    }
}
