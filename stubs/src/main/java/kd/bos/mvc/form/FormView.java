/*
 * Stand-in for the host platform's form engine. open reads a form's metadata, creates the view
 * (its own data model), controls and plugins, and fires the host's events in order: initialize,
 * registerListener, beforeBindData, afterBindData; updateView binds the data again. The view then
 * offers what a person does: click a toolbar item, run a list operation on selected rows, click a
 * list hyperlink, page the list.
 * Notifications, opened URLs and forms opened with showForm are kept in order, and logged, so a
 * run can read them.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IListView, IDataModel {

    private static final Logger log = LoggerFactory.getLogger(FormView.class);

    public static final List<String> NOTIFICATIONS = new CopyOnWriteArrayList<>();
    public static final List<String> OPENED_URLS = new CopyOnWriteArrayList<>();
    public static final List<FormView> SHOWN_FORMS = new CopyOnWriteArrayList<>();

    private final FormShowParameter parameter;
    private final DynamicObjectType type;
    private final Map<String, Control> controls = new HashMap<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private DynamicObject dataEntity;
    private ListDataProvider listDataProvider;

    private FormView(FormShowParameter parameter, boolean list) throws ReflectiveOperationException {
        this.parameter = parameter;
        this.type = DynamicObjectType.of(parameter.getFormId());
        for (Map.Entry<String, String> control : type.controls.entrySet()) {
            controls.put(control.getKey(), (Control) Class.forName(control.getValue()).getConstructor(String.class).newInstance(control.getKey()));
        }
        for (String plugin : list ? type.listPlugins : type.plugins) {
            AbstractFormPlugin instance = (AbstractFormPlugin) Class.forName(plugin).getConstructor().newInstance();
            instance.setView(this);
            plugins.add(instance);
        }
        this.dataEntity = BusinessDataServiceHelper.newDynamicObject(parameter.getFormId());
        if (list) {
            BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs();
            args.setListDataProvider(new ListDataProvider());
            listPlugins().forEach(p -> p.beforeCreateListDataProvider(args));
            listDataProvider = args.getListDataProvider();
            listDataProvider.setEntityId(parameter.getFormId());
            listPlugins().forEach(p -> p.filterContainerInit(new FilterContainerInitArgs()));
        }
        EventObject e = new EventObject(this);
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(e));
        updateView();
    }

    /**
     * Opens the form named by the parameter, with its form plugins and a new data entity.
     */
    public static FormView open(FormShowParameter parameter) {
        return create(parameter, false);
    }

    /**
     * Opens the list of a bill entity, with its list plugins.
     */
    public static FormView openList(String billFormId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(billFormId);
        return create(parameter, true);
    }

    private static FormView create(FormShowParameter parameter, boolean list) {
        try {
            return new FormView(parameter, list);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot open form " + parameter.getFormId(), e);
        }
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> result = new ArrayList<>();
        plugins.stream().filter(p -> p instanceof AbstractListPlugin).forEach(p -> result.add((AbstractListPlugin) p));
        return result;
    }

    /**
     * Clicks an item of a toolbar; an item listed among the form's operations then runs it.
     * Returns false when a plugin cancelled the click.
     */
    public boolean clickItem(String toolbarKey, String itemKey) {
        boolean clicked = ((Toolbar) getControl(toolbarKey)).click(itemKey);
        if (clicked && type.operations.contains(itemKey)) {
            invokeOperation(itemKey);
        }
        return clicked;
    }

    /**
     * Runs a list operation on the selected rows; false when a plugin cancelled it.
     */
    public boolean doOperation(String operationKey, Object... selectedPks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : selectedPks) {
            rows.add(new ListSelectedRow(pk));
        }
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(new FormOperate(operationKey), rows);
        plugins.forEach(p -> p.beforeDoOperation(args));
        return !args.isCancel();
    }

    /**
     * Clicks the hyperlink of a field in the list row with the given primary key.
     */
    public void clickHyperLink(String fieldName, Object pk) {
        HyperLinkClickArgs args = new HyperLinkClickArgs(fieldName, new BillListHyperLinkClickEvent(this, new ListSelectedRow(pk)));
        listPlugins().forEach(p -> p.billListHyperLinkClick(args));
    }

    /**
     * One page of the list, rows startIndex to endIndex (exclusive), through its data provider.
     */
    public DynamicObjectCollection getPage(int startIndex, int endIndex) {
        return listDataProvider.getData(startIndex, endIndex);
    }

    @Override
    public String getBillFormId() {
        return parameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    /**
     * The stand-in draws nothing, so visibility is not kept.
     */
    @Override
    public void setVisible(Boolean visible, String... keys) {
    }

    @Override
    public void showErrorNotification(String message) {
        notify("error", message);
    }

    @Override
    public void showTipNotification(String message) {
        notify("tip", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notify("success", message);
    }

    private void notify(String kind, String message) {
        log.info("{} notification on {}: {}", kind, parameter.getFormId(), message);
        NOTIFICATIONS.add(message);
    }

    @Override
    public OperationResult invokeOperation(String operationKey) {
        return invokeOperation(operationKey, OperateOption.create());
    }

    /**
     * refresh reloads the data entity; any other operation, after beforeDoOperation, runs on it
     * through the operation service.
     */
    @Override
    public OperationResult invokeOperation(String operationKey, OperateOption option) {
        OperationResult result = new OperationResult();
        if ("refresh".equals(operationKey)) {
            DynamicObject stored = dataEntity.getPkValue() == null ? null : BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), type.id);
            dataEntity = stored != null ? stored : dataEntity;
            return result;
        }
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(new FormOperate(operationKey), new ListSelectedRowCollection());
        plugins.forEach(p -> p.beforeDoOperation(args));
        if (args.isCancel()) {
            result.addError("Operation " + operationKey + " was cancelled.");
            return result;
        }
        return OperationServiceHelper.executeOperate(operationKey, type.id, new DynamicObject[]{dataEntity}, option);
    }

    @Override
    public void showForm(FormShowParameter showParameter) {
        log.info("show form {} with {}", showParameter.getFormId(), showParameter.getCustomParams());
        SHOWN_FORMS.add(open(showParameter));
    }

    @Override
    public void openUrl(String url) {
        log.info("open url {}", url);
        OPENED_URLS.add(url);
    }

    /**
     * Binds the data again, as when the form opened: beforeBindData, then afterBindData.
     */
    @Override
    public void updateView() {
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.beforeBindData(e));
        plugins.forEach(p -> p.afterBindData(e));
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    /**
     * A reference property given an id gets the referred row.
     */
    @Override
    public void setValue(String key, Object value) {
        String refEntity = type.refs.get(key);
        boolean isId = refEntity != null && value != null && !(value instanceof DynamicObject);
        dataEntity.set(key, isId ? BusinessDataServiceHelper.loadSingle(value, refEntity) : value);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
