package kd.bos.mvc.form;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * The stand-in's form view, the page a user works on. There is no client: a test (or another part
 * of the stand-in) opens a form with {@link #open(FormShowParameter)} and acts on it through the
 * public action methods (click, itemClick, the model's setValue, invokeOperation, cellClick,
 * hyperLinkClick, openF7/selectF7, selectTab, tree node click/check, tickProgress, answerConfirm,
 * close, returnDataToParent), each sending the plug-in events the platform sends. What the user
 * would see is recorded and read through getters: messages and notifications, confirms asked,
 * forms shown (child views, driven the same way), control states, urls opened and downloads.
 *
 * <p>The form comes from its metadata ({@code metadata/<formId>.json}, read through
 * {@link EntityMetadataCache}): the entity type of the model, the plug-ins ("plugins") and, optional,
 * the types of controls by key ("controls": {"guidecontent": "Tab", ...}, a simple name of a
 * control class of the stand-in or a full class name; a Tab's may be followed by its page active
 * when the form opens: "Tab tabpageap1"). Without that, a key's control type follows
 * the metadata (an entry is an EntryGrid, a "cardentry..." entry a CardEntry, a reference field a
 * BasedataEdit, a combo a ComboEdit, a text a TextEdit, another field a FieldEdit) or the platform's
 * naming of control keys (…progressbar…, …treeview…, …search…, …toolbar…, tbl…, tabap, …lab/…label…,
 * …panel… / …flex…, billlistap), else a plain Control. A form without metadata opens with an
 * empty model and no plug-ins but those added.
 */
public class FormView implements IFormView {
    /** Action id of the close callback of an F7 list opened for a field. */
    private static final String F7_ACTION = "$f7:";

    private final FormShowParameter formShowParameter;
    /** The page's id, fixed when it opens (a later change of the parameter's does not move the page). */
    private final String pageId;
    private final FormView parentView;
    private final JSONObject metadata;
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Container rootControl = new Container();
    private final Map<String, Map<Integer, Boolean>> cellEnable = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String> tipNotifications = new ArrayList<>();
    private final List<String> errorNotifications = new ArrayList<>();
    private final List<String> successNotifications = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final List<FormView> shownForms = new ArrayList<>();
    private final List<String> openedUrls = new ArrayList<>();
    private final List<Object> downloads = new ArrayList<>();
    private final List<Object[]> clientCalls = new ArrayList<>();
    private final Map<String, Integer> viewUpdates = new LinkedHashMap<>();
    private FormDataModel model;
    private OperationStatus status;
    private Object returnData;
    private boolean closed;
    private boolean cancelled;
    private String cancelMessage;

    /** A confirm box asked of the user, answered with {@link FormView#answerConfirm}. */
    public static final class Confirm {
        private final String message;
        private final String detail;
        private final MessageBoxOptions options;
        private final ConfirmCallBackListener listener;
        private final Map<Integer, String> btnNameMaps;
        private final String customValue;
        private boolean answered;

        Confirm(String message, String detail, MessageBoxOptions options, ConfirmCallBackListener listener,
            Map<Integer, String> btnNameMaps, String customValue) {
            this.message = message;
            this.detail = detail;
            this.options = options;
            this.listener = listener;
            this.btnNameMaps = btnNameMaps;
            this.customValue = customValue;
        }

        public String getMessage() {
            return message;
        }

        public String getDetail() {
            return detail;
        }

        public MessageBoxOptions getOptions() {
            return options;
        }

        public String getCallBackId() {
            return listener == null ? null : listener.getCallBackId();
        }

        public Map<Integer, String> getBtnNameMaps() {
            return btnNameMaps;
        }

        public String getCustomValue() {
            return customValue;
        }

        public boolean isAnswered() {
            return answered;
        }
    }

    protected FormView(FormShowParameter formShowParameter, FormView parentView) {
        this.formShowParameter = formShowParameter;
        this.parentView = parentView;
        if (formShowParameter.getPageId() == null) {
            formShowParameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        this.pageId = formShowParameter.getPageId();
        if (parentView != null) {
            formShowParameter.setParentPageId(parentView.getPageId());
            formShowParameter.setParentFormId(parentView.getFormId());
        }
        this.metadata = formShowParameter.getFormId() == null ? null
            : EntityMetadataCache.getMetadataJson(formShowParameter.getFormId());
        this.status = formShowParameter.getStatus();
        rootControl.setKey(formShowParameter.getFormId());
        rootControl.setView(this);
    }

    /** Opens a form as the user would from the menu: the view after its whole opening life cycle. */
    public static FormView open(FormShowParameter parameter) {
        return open(parameter, null);
    }

    /**
     * Opens a form shown by a parent view. A list parameter opens the list part's view
     * ({@code kd.bos.mvc.list.ListView}, constructor (FormShowParameter, FormView)), a bill or base
     * parameter a {@link kd.bos.mvc.bill.BillView}, any other a FormView.
     */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        FormView view = create(parameter, parent);
        view.openForm();
        return view;
    }

    private static FormView create(FormShowParameter parameter, FormView parent) {
        if (parameter instanceof ListShowParameter) {
            try {
                Constructor<?> c = Class.forName("kd.bos.mvc.list.ListView")
                    .getConstructor(FormShowParameter.class, FormView.class);
                return (FormView)c.newInstance(parameter, parent);
            } catch (ClassNotFoundException e) {
                return new FormView(parameter, parent);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        if (parameter instanceof BillShowParameter) {
            return new kd.bos.mvc.bill.BillView(parameter, parent);
        }
        return new FormView(parameter, parent);
    }

    /**
     * The platform's opening life cycle: plug-ins, entity type, model, registerListener,
     * preOpenForm (may cancel), loadCustomControlMetas, initialize, new or loaded data, bind.
     */
    protected void openForm() {
        for (String className : pluginClassNames()) {
            IFormPlugin plugin = newInstance(className);
            plugin.setView(this);
            plugins.add(plugin);
        }
        MainEntityType type = metadata == null || getEntityId() == null ? new MainEntityType(getFormId())
            : EntityMetadataCache.getDataEntityType(getEntityId());
        model = new FormDataModel(this, type);
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(type);
        firePlugins(p -> p.getEntityType(typeArgs));
        if (typeArgs.getNewEntityType() != null) {
            model = new FormDataModel(this, typeArgs.getNewEntityType());
        }
        SessionManager.getCurrent().addView(getPageId(), this);
        firePlugins(p -> p.registerListener(new EventObject(this)));
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(this, formShowParameter);
        firePlugins(p -> p.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            cancelled = true;
            cancelMessage = preOpen.getCancelMessage();
            closed = true;
            SessionManager.getCurrent().removeView(getPageId());
            return;
        }
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(formShowParameter);
        firePlugins(p -> p.loadCustomControlMetas(metas));
        firePlugins(IFormPlugin::initialize);
        loadData();
        firePlugins(p -> p.beforeBindData(new EventObject(this)));
        firePlugins(p -> p.afterBindData(new EventObject(this)));
    }

    /** New data (afterCreateNewData) or, for a bill opened with a primary key, the loaded record. */
    protected void loadData() {
        Object pk = formShowParameter instanceof BillShowParameter ? ((BillShowParameter)formShowParameter).getPkId()
            : null;
        if (pk != null && isStored()) {
            DynamicObject data = BusinessDataServiceHelper.loadSingle(pk, getEntityId());
            if (data != null) {
                model.setDataEntity(data);
                firePlugins(p -> p.afterLoadData(new EventObject(model)));
                return;
            }
        }
        model.beginInit();
        try {
            firePlugins(p -> p.afterCreateNewData(new EventObject(model)));
        } finally {
            model.endInit();
        }
    }

    protected List<String> pluginClassNames() {
        List<String> names = new ArrayList<>();
        JSONArray listed = metadata == null ? null : metadata.getJSONArray("plugins");
        if (listed != null) {
            listed.forEach(n -> names.add(n.toString()));
        }
        names.addAll(formShowParameter.getCustPlugins());
        return names;
    }

    @SuppressWarnings("unchecked")
    private static <T> T newInstance(String className) {
        try {
            return (T)Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }

    /** Sends an event to every plug-in, in order. */
    public void firePlugins(Consumer<IFormPlugin> event) {
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    void firePropertyChanged(PropertyChangedArgs e) {
        firePlugins(p -> p.propertyChanged(e));
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    /** The plug-in of the class (or a subclass), or null. */
    public <T> T getPlugin(Class<T> type) {
        for (IFormPlugin plugin : plugins) {
            if (type.isInstance(plugin)) {
                return type.cast(plugin);
            }
        }
        return null;
    }

    protected boolean isStored() {
        return metadata != null && metadata.getString("table") != null;
    }

    // ---- IFormView ----

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getFormId() {
        return formShowParameter.getFormId();
    }

    /** The entity the model and operations work on; a list's is its bill form. */
    public String getEntityId() {
        return getFormId();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return SessionManager.getCurrent().getPageCache(getPageId());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends FormShowParameter> T getFormShowParameter() {
        return (T)formShowParameter;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return SessionManager.getCurrent().getViewNoPlugin(pageId);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            firePlugins(p -> p.onGetControl(args));
            control = args.getControl() != null ? args.getControl() : newControl(controlType(key));
            String[] declared = declaredControl(key);
            if (control instanceof Tab && declared.length > 1) {
                ((Tab)control).activeTab(declared[1]);
            }
            register(key, control);
        }
        return (T)control;
    }

    /**
     * The control of the key as the given type (for tests and for keys whose type the form cannot
     * tell): a control created earlier as a more general type is replaced, keeping its state and
     * click listeners.
     */
    public <T extends Control> T getControl(String key, Class<T> type) {
        Control control = getControl(key);
        if (!type.isInstance(control)) {
            Control typed = newControl(type);
            typed.setVisible(control.isVisible());
            typed.setEnable(control.isEnable());
            typed.getMetadata().putAll(control.getMetadata());
            control.getClickListeners().forEach(typed::addClickListener);
            register(key, typed);
            control = typed;
        }
        return type.cast(control);
    }

    private void register(String key, Control control) {
        control.setKey(key);
        if (control.getView() == null) {
            control.setView(this);
        }
        controls.put(key, control);
    }

    private static Control newControl(Class<? extends Control> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The "controls" entry of the key split on blanks: its type and, for a Tab, its first active page. */
    private String[] declaredControl(String key) {
        JSONObject declared = metadata == null ? null : metadata.getJSONObject("controls");
        String spec = declared == null ? null : declared.getString(key);
        return spec == null ? new String[0] : spec.trim().split("\\s+");
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Control> controlType(String key) {
        String[] declared = declaredControl(key);
        if (declared.length > 0) {
            return (Class<? extends Control>)classOf(declared[0]);
        }
        if (model != null && model.isEntry(key)) {
            return key.startsWith("cardentry") ? CardEntry.class : EntryGrid.class;
        }
        IDataEntityProperty p = model == null ? null : findField(key);
        if (p != null) {
            return p instanceof BasedataProp || p instanceof MulBasedataProp ? BasedataEdit.class
                : p instanceof ComboProp ? ComboEdit.class
                : p instanceof TextProp || p instanceof MuliLangTextProp ? TextEdit.class : FieldEdit.class;
        }
        String k = key.toLowerCase();
        if (k.contains("progressbar")) {
            return ProgressBar.class;
        } else if (k.contains("treeview")) {
            return TreeView.class;
        } else if (k.contains("search")) {
            return Search.class;
        } else if (k.contains("toolbar") || k.startsWith("tbl")) {
            return Toolbar.class;
        } else if (k.startsWith("tabap")) {
            return Tab.class;
        } else if (k.endsWith("lab") || k.contains("label")) {
            return Label.class;
        } else if (k.contains("panel") || k.contains("flex")) {
            return Container.class;
        } else if (k.startsWith("billlist")) {
            return (Class<? extends Control>)classOf("kd.bos.list.BillList");
        }
        return Control.class;
    }

    private static Class<?> classOf(String name) {
        String[] packages = {"", "kd.bos.form.control.", "kd.bos.form.container.", "kd.bos.form.field.",
            "kd.bos.form.cardentry.", "kd.bos.list."};
        for (String pkg : packages) {
            try {
                return Class.forName(pkg + name);
            } catch (ClassNotFoundException e) {
                // next package
            }
        }
        throw new IllegalArgumentException("Unknown control type " + name);
    }

    private IDataEntityProperty findField(String key) {
        MainEntityType type = model.getDataEntityType();
        IDataEntityProperty p = type.findProperty(key);
        String entry = p == null ? model.entryOf(key) : null;
        return p != null ? p : entry == null ? null : type.getAllEntities().get(entry).findProperty(key);
    }

    /** The controls the view has created so far, by key. */
    public Map<String, Control> getControls() {
        return controls;
    }

    @Override
    public Control getRootControl() {
        return rootControl;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IClientViewProxy.class) {
            return (T)(IClientViewProxy)(key, methodName, args) -> clientCalls.add(new Object[] {key, methodName, args});
        }
        return null;
    }

    /** The client calls made through IClientViewProxy: {key, method name, arguments}. */
    public List<Object[]> getClientCalls() {
        return clientCalls;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            getControl(key).setVisible(Boolean.TRUE.equals(visible));
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            getControl(key).setEnable(Boolean.TRUE.equals(enable));
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            cellEnable.computeIfAbsent(key, k -> new HashMap<>()).put(row, Boolean.TRUE.equals(enable));
        }
    }

    /** Whether the control is shown (a control never touched is). */
    public boolean isVisible(String key) {
        return getControl(key).isVisible();
    }

    /** Whether the control is enabled (a control never touched is). */
    public boolean isEnable(String key) {
        return getControl(key).isEnable();
    }

    /** Whether the field is enabled on the entry row (as the whole field unless set for the row). */
    public boolean isEnable(String key, int row) {
        Boolean cell = cellEnable.getOrDefault(key, Map.of()).get(row);
        return cell != null ? cell : isEnable(key);
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public OperationStatus getStatus() {
        return status;
    }

    /**
     * This stub only counts the refresh under the key ""; the platform's sends the model's values
     * to the client so that the page shows them.
     */
    @Override
    public void updateView() {
        viewUpdates.merge("", 1, Integer::sum);
    }

    @Override
    public void updateView(String key) {
        viewUpdates.merge(key, 1, Integer::sum);
    }

    /**
     * The row is ignored in this stub, so a row refresh counts as a refresh of the whole key; the
     * platform's refreshes only that entry row on the client.
     */
    @Override
    public void updateView(String key, int row) {
        viewUpdates.merge(key, 1, Integer::sum);
    }

    /** How often each key (the whole view: "") was refreshed. */
    public Map<String, Integer> getViewUpdates() {
        return viewUpdates;
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        getControl(key).getMetadata().putAll(metadata);
    }

    @Override
    public void createControlIndex(List<Control> controlList) {
        for (Control control : controlList) {
            register(control.getKey(), control);
        }
    }

    // ---- what the user is shown ----

    @Override
    public void showMessage(String msg) {
        messages.add(msg);
    }

    @Override
    public void showTipNotification(String msg) {
        tipNotifications.add(msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        errorNotifications.add(msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        successNotifications.add(msg);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, ConfirmTypes.Default, listener, null);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, types, listener, null);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
        Map<Integer, String> btnNameMaps) {
        showConfirm(msg, null, options, types, listener, btnNameMaps);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types,
        ConfirmCallBackListener listener) {
        showConfirm(msg, detail, options, types, listener, null, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types,
        ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps) {
        showConfirm(msg, detail, options, types, listener, btnNameMaps, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types,
        ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps, String customValue) {
        confirms.add(new Confirm(msg, detail, options, listener, btnNameMaps, customValue));
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<String> getTipNotifications() {
        return tipNotifications;
    }

    public List<String> getErrorNotifications() {
        return errorNotifications;
    }

    public List<String> getSuccessNotifications() {
        return successNotifications;
    }

    public List<Confirm> getConfirms() {
        return confirms;
    }

    /** Every message and notification shown, in the order of the kinds above. */
    public List<String> getAllMessages() {
        List<String> all = new ArrayList<>(messages);
        all.addAll(tipNotifications);
        all.addAll(errorNotifications);
        all.addAll(successNotifications);
        return all;
    }

    @Override
    public void openUrl(String url) {
        openedUrls.add(url);
    }

    @Override
    public void download(String url) {
        downloads.add(url);
    }

    @Override
    public void previewAttachment(Map<String, Object> attachment) {
        downloads.add(attachment);
    }

    public List<String> getOpenedUrls() {
        return openedUrls;
    }

    /** The urls downloaded and the attachments previewed. */
    public List<Object> getDownloads() {
        return downloads;
    }

    // ---- forms shown ----

    @Override
    public void showForm(FormShowParameter parameter) {
        FormView child = open(parameter, this);
        if (child.isCancelled()) {
            if (child.getCancelMessage() != null) {
                showTipNotification(child.getCancelMessage());
            }
            return;
        }
        shownForms.add(child);
    }

    /** The forms this view showed (opened ones, in order), each a view to drive. */
    public List<FormView> getShownForms() {
        return shownForms;
    }

    /** The last form shown of the form id, or null. */
    public FormView getShownForm(String formId) {
        for (int i = shownForms.size() - 1; i >= 0; i--) {
            if (formId.equals(shownForms.get(i).getFormId())) {
                return shownForms.get(i);
            }
        }
        return null;
    }

    /**
     * An empty body in this stub, which has no client; the platform's brings the page to the front
     * on the client.
     */
    @Override
    public void activate() {
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    public Object getReturnData() {
        return returnData;
    }

    /**
     * The user (or the code) closes the form: beforeClosed (the plug-ins may cancel it), then the
     * parent's closedCallBack with the data returned.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        firePlugins(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            return;
        }
        closed = true;
        firePlugins(p -> p.pageRelease(new EventObject(this)));
        SessionManager.getCurrent().removeView(getPageId());
        CloseCallBack callBack = formShowParameter.getCloseCallBack();
        if (parentView != null && callBack != null) {
            parentView.closedCallBack(callBack, returnData);
        }
    }

    public boolean isClosed() {
        return closed;
    }

    private void closedCallBack(CloseCallBack callBack, Object data) {
        String actionId = callBack.getActionId();
        if (actionId != null && actionId.startsWith(F7_ACTION)) {
            setF7Value(actionId.substring(F7_ACTION.length()), data);
            return;
        }
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, actionId, data);
        if (callBack.getPlugin() != null) {
            callBack.getPlugin().closedCallBack(e);
            return;
        }
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            if (plugin.getClass().getName().equals(callBack.getClassName())) {
                plugin.closedCallBack(e);
            }
        }
    }

    // ---- user actions ----

    /** The user clicks a button (or another control): beforeClick, then its click listeners. */
    public void click(String key) {
        Control control = getControl(key);
        BeforeClickEvent before = new BeforeClickEvent(control);
        firePlugins(p -> p.beforeClick(before));
        if (before.isCancel()) {
            return;
        }
        for (ClickListener listener : new ArrayList<>(control.getClickListeners())) {
            listener.click(new EventObject(control));
        }
    }

    /**
     * The user clicks a toolbar item: beforeItemClick, then the item click listeners of the toolbar
     * (and of the item, where a plug-in registered on the item's key).
     */
    public void itemClick(String toolbarKey, String itemKey) {
        itemClick(toolbarKey, itemKey, null);
    }

    /** A toolbar item bound to an operation: after the item click the operation runs. */
    public void itemClick(String toolbarKey, String itemKey, String operationKey) {
        Toolbar toolbar = getControl(toolbarKey, Toolbar.class);
        BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, itemKey, operationKey);
        firePlugins(p -> p.beforeItemClick(before));
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent e = new ItemClickEvent(toolbar, itemKey, operationKey);
        List<ItemClickListener> listeners = new ArrayList<>(toolbar.getItemClickListeners());
        Control item = itemKey.equals(toolbarKey) ? null : controls.get(itemKey);
        if (item instanceof Toolbar) {
            listeners.addAll(((Toolbar)item).getItemClickListeners());
        }
        for (ItemClickListener listener : listeners) {
            listener.itemClick(e);
        }
        if (operationKey != null) {
            invokeOperation(operationKey);
        }
    }

    /**
     * An operation by key: beforeDoOperation (the plug-ins may cancel it: null), the operation with
     * the entity's operation plug-ins and validators (on the model's data when the form is stored,
     * on no data otherwise; "close" closes and "refresh" reloads), afterDoOperation, and the
     * result's message shown unless a plug-in turned it off.
     */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        FormOperate operate = new FormOperate(operateKey, getEntityId(), this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        firePlugins(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = doOperation(operateKey);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        firePlugins(p -> p.afterDoOperation(after));
        if (result.isShowMessage()) {
            if (!result.isSuccess()) {
                List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
                errorNotifications.add(errors.isEmpty() ? result.getMessage()
                    : String.join("\n", errors.stream().map(IOperateInfo::getMessage).toList()));
            } else if (result.getMessage() != null) {
                successNotifications.add(result.getMessage());
            }
        }
        return result;
    }

    /** The operation itself, after beforeDoOperation. */
    protected OperationResult doOperation(String operateKey) {
        if ("close".equals(operateKey)) {
            close();
            return new OperationResult(operateKey);
        }
        if ("refresh".equals(operateKey)) {
            Object pk = model.getDataEntity().getPkValue();
            DynamicObject data = isStored() && pk != null && !"0".equals(String.valueOf(pk))
                ? BusinessDataServiceHelper.loadSingle(pk, getEntityId()) : null;
            if (data != null) {
                model.setDataEntity(data);
            }
            firePlugins(p -> p.beforeBindData(new EventObject(this)));
            firePlugins(p -> p.afterBindData(new EventObject(this)));
            return new OperationResult(operateKey);
        }
        DynamicObject[] data = isStored() ? new DynamicObject[] {model.getDataEntity(true)} : new DynamicObject[0];
        OperationResult result = OperationServiceHelper.executeOperate(operateKey, getEntityId(), data,
            OperateOption.create());
        if (result.isSuccess() && "save".equals(operateKey)) {
            status = OperationStatus.EDIT;
        }
        return result;
    }

    /** The user clicks a cell of an entry grid: its row becomes current, then the cell click listeners. */
    public void cellClick(String entryKey, String fieldKey, int row) {
        EntryGrid grid = selectRow(entryKey, row);
        CellClickEvent e = new CellClickEvent(grid, row, fieldKey);
        for (CellClickListener listener : new ArrayList<>(grid.getCellClickListeners())) {
            listener.cellClick(e);
        }
    }

    /** The user double-clicks a cell of an entry grid. */
    public void cellDoubleClick(String entryKey, String fieldKey, int row) {
        EntryGrid grid = selectRow(entryKey, row);
        CellClickEvent e = new CellClickEvent(grid, row, fieldKey);
        for (CellClickListener listener : new ArrayList<>(grid.getCellClickListeners())) {
            listener.cellDoubleClick(e);
        }
    }

    /** The user clicks a hyperlink in a cell of an entry grid. */
    public void hyperLinkClick(String entryKey, String fieldKey, int row) {
        EntryGrid grid = selectRow(entryKey, row);
        HyperLinkClickEvent e = new HyperLinkClickEvent(grid, fieldKey, row);
        for (HyperLinkClickListener listener : new ArrayList<>(grid.getHyperClickListeners())) {
            listener.hyperLinkClick(e);
        }
    }

    private EntryGrid selectRow(String entryKey, int row) {
        EntryGrid grid = getControl(entryKey, EntryGrid.class);
        grid.selectRows(row);
        model.setEntryCurrentRowIndex(entryKey, row);
        return grid;
    }

    /** The grid shows its rows: its data bind listeners are told. */
    public void bindEntry(String entryKey) {
        EntryGrid grid = getControl(entryKey, EntryGrid.class);
        EntryGridBindDataEvent e = new EntryGridBindDataEvent(grid, model.getEntryEntity(entryKey));
        for (EntryGridBindDataListener listener : new ArrayList<>(grid.getDataBindListeners())) {
            listener.entryGridBindData(e);
        }
    }

    /**
     * A cell value of an entry row is packed for the user: the grid's package data listeners may
     * change it (an operation column's items, say); the value shown is returned.
     */
    public Object packageData(String entryKey, Object column, int row, Object formatValue) {
        EntryGrid grid = getControl(entryKey, EntryGrid.class);
        PackageDataEvent e = new PackageDataEvent(column, model.getEntryRowEntity(entryKey, row), formatValue);
        for (PackageDataListener listener : new ArrayList<>(grid.getPackageDataListeners())) {
            listener.packageData(e);
        }
        return e.getFormatValue();
    }

    /** The user selects a page of a tab control. */
    public void selectTab(String tabKey, String pageKey) {
        getControl(tabKey, Tab.class).select(pageKey);
    }

    /** The user clicks a tree node. */
    public void treeNodeClick(String treeKey, String parentNodeId, String nodeId) {
        getControl(treeKey, TreeView.class).click(parentNodeId, nodeId);
    }

    /** The user checks or unchecks a tree node. */
    public void treeNodeCheck(String treeKey, String parentNodeId, String nodeId, boolean checked) {
        getControl(treeKey, TreeView.class).check(parentNodeId, nodeId, checked);
    }

    /** The user enters a text in a search box. */
    public void search(String searchKey, String text) {
        getControl(searchKey, Search.class).enter(text);
    }

    /** One client tick of a progress bar: a started bar asks its listeners for the progress. */
    public void tickProgress(String progressKey) {
        getControl(progressKey, ProgressBar.class).tick();
    }

    /**
     * The user answers the last open confirm box: confirmCallBack of its plug-in, or of every
     * plug-in when the listener names none.
     */
    public void answerConfirm(MessageBoxResult result) {
        for (int i = confirms.size() - 1; i >= 0; i--) {
            Confirm confirm = confirms.get(i);
            if (!confirm.answered) {
                confirm.answered = true;
                MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, confirm.getCallBackId(), result,
                    confirm.customValue);
                Object target = confirm.listener == null ? null : confirm.listener.getListener();
                for (IFormPlugin plugin : new ArrayList<>(plugins)) {
                    if (!(target instanceof IFormPlugin || target instanceof String)
                        || plugin == target || plugin.getClass().getName().equals(target)) {
                        plugin.confirmCallBack(e);
                    }
                }
                if (target instanceof IFormPlugin && !plugins.contains(target)) {
                    ((IFormPlugin)target).confirmCallBack(e);
                }
                return;
            }
        }
        throw new IllegalStateException("No confirm is open");
    }

    /**
     * The user opens the F7 list of a base-data field (on an entry row): beforeF7Select of the
     * field's listeners with the list parameter, then the list is shown. The view of the list, or
     * null when a listener cancelled. Rows chosen there (returnDataToParent of a
     * ListSelectedRowCollection, then close) set the field's value.
     */
    public FormView openF7(String key, int row) {
        IDataEntityProperty property = findField(key);
        String baseEntityId = property instanceof BasedataProp ? ((BasedataProp)property).getBaseEntityId()
            : ((MulBasedataProp)property).getBaseEntityId();
        ListShowParameter parameter = ShowFormHelper.createShowListForm(baseEntityId,
            property instanceof MulBasedataProp, 0, false);
        BasedataEdit edit = getControl(key, BasedataEdit.class);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, property, row, parameter);
        for (BeforeF7SelectListener listener : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            listener.beforeF7Select(e);
        }
        if (e.isCancel()) {
            return null;
        }
        String entry = model.entryOf(key);
        if (entry != null) {
            model.setEntryCurrentRowIndex(entry, row);
        }
        parameter.setCloseCallBack(new CloseCallBack(F7_ACTION + key, F7_ACTION + key));
        showForm(parameter);
        return getShownForm(parameter.getFormId());
    }

    /** The user picks rows of a base-data field's F7 list by primary key (the whole F7 round). */
    public FormView selectF7(String key, int row, Object... pks) {
        FormView list = openF7(key, row);
        if (list != null) {
            List<ListSelectedRow> rows = new ArrayList<>();
            for (Object pk : pks) {
                rows.add(new ListSelectedRow(pk));
            }
            list.returnDataToParent(new kd.bos.entity.datamodel.ListSelectedRowCollection(rows));
            list.close();
        }
        return list;
    }

    private void setF7Value(String key, Object data) {
        if (!(data instanceof Collection) || ((Collection<?>)data).isEmpty()) {
            return;
        }
        List<Object> pks = new ArrayList<>();
        for (Object row : (Collection<?>)data) {
            pks.add(row instanceof ListSelectedRow ? ((ListSelectedRow)row).getPrimaryKeyValue() : row);
        }
        IDataEntityProperty property = findField(key);
        model.setValue(key, property instanceof MulBasedataProp ? pks.toArray() : pks.get(0));
    }
}
