/*
 * Edits and publishes an agent record as a streaming (SSE) OpenAPI endpoint. When the form binds
 * data, a unique random API number is filled in. Clicking the save, publish or enable toolbar item
 * runs validation in beforeItemClick, and any failure cancels the click. The publish and enable
 * buttons then call beforeSave to derive url and appcode, and save through executeSave. Publishing
 * then runs syncOpenApi, which creates or updates the linked openapi_apilist entry. It stores that
 * entry's id in openapirelateid and sets issync to "1", after which the agent can be neither saved
 * nor republished.
 */
package kd.ai.nova.cosmic.monitor.plugin;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.ai.nova.cosmic.sse.AibaseSSEService;
import kd.ai.nova.util.JsonParser;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.form.util.FormOpener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentFormPlugin extends AbstractFormPlugin implements ItemClickListener {
    private static final Logger log = LoggerFactory.getLogger(AgentFormPlugin.class);
    private static final String URL = "url";
    private static final String CLASS_NAME = "classname";
    private static final String API_NUMBER = "number";

    /**
     * Prefix for generated API numbers, e.g. "nagent" + "aB3" gives "nagentaB3".
     */
    private static final String NUMBER_PREFIX = "nagent";
    /**
     * Written as the published API's classname, so every agent's endpoint is served by this one
     * class whatever the agent's own classname field holds.
     */
    private static final String base_sse_className = "kd.ai.nova.cosmic.sse.AibaseSSEServletApi";


    @Override
    public void initialize() {
        // Hides the flex_test container as the form initializes, before any data is bound.
        this.getView().setVisible(false, "flex_test");
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Adding this plugin as listener is what routes toolbar clicks to itemClick and
        // beforeItemClick.
        Toolbar toolbar = this.getView().getControl("toolbarap");
        toolbar.addItemClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // A number is generated only when the form is not explicitly opened with agent_new = false
        // and the number field is still blank, so existing or hand-typed numbers are kept.
        if ((formShowParameter.getCustomParam("agent_new") == null || (Boolean) formShowParameter.getCustomParam("agent_new")) && StringUtils.isBlank(this.getModel().getValue(API_NUMBER))) {
            this.getModel().setValue(API_NUMBER, getRandomNumber(10));
        }
    }

    @Override
    public void itemClick(ItemClickEvent event) {
        String itemKey = event.getItemKey();
        if (StringUtils.equals("openapipush", itemKey)) {
            // 同步
            if (!this.beforeSave()) {
                return;
            }
            OperationResult operationResult = executeSave();
            if (!operationResult.isSuccess()) {
                this.getView().showErrorNotification(operationResult.getMessage());
                return;
            }
            // 发布定义组件接口
            DynamicObject config = this.getModel().getDataEntity();
            // A record already flagged as synced is refused in beforeItemClick, before this save.
            if ("1".equals(config.getString("issync"))) {
                this.getView().showTipNotification("已经同步过，不再同步!");
                return;
            }
            // Passing false makes syncOpenApi set issync to "1" and show the success message.
            syncOpenApi(config, false);
            this.getView().invokeOperation("refresh");
        } else if (StringUtils.equals("enabled", itemKey)) {
            if (!this.beforeSave()) {
                return;
            }
            // Setting enable before executeSave lets the flag persist in the same save.
            this.getView().getModel().setValue("enable", 1);
            OperationResult operationResult = executeSave();
            if (!operationResult.isSuccess()) {
                this.getView().showErrorNotification(operationResult.getMessage());
                return;
            }
            this.getView().invokeOperation("refresh");
        } else if (StringUtils.equals("apitest", itemKey)) {
            // The apitest button only shows a "not yet available" notice.
            this.getView().showErrorNotification("功能暂未开放！");
            return;
        }
    }

    /**
     * The save, publish and enable items, which all save the agent, are intercepted; any Throwable
     * from the validation in save cancels the click, so the save never runs on an exception.
     */
    public void beforeItemClick(final BeforeItemClickEvent evt) {
        if (StringUtils.equals("save", evt.getItemKey()) || StringUtils.equals("openapipush", evt.getItemKey())
                || StringUtils.equals("enabled", evt.getItemKey())) {
            try {
                this.save(evt);
            } catch (Throwable e) {
                log.error("beforeItemClick-error:{}", e.getMessage(), e);
                this.getView().showErrorNotification("Agent保存校验失败：" + e.getMessage());
                evt.setCancel(true);
            }
        }
    }

    private void syncOpenApi(DynamicObject config, boolean isTest) {
        // Agent-发布
        // 第一步:创建OpenApi定义的接口
        boolean isNew = this.getView().getModel().getValue("openapirelateid") == null || (Long) this.getView().getModel().getValue("openapirelateid") <= 0;
        // isNew is true when openapirelateid is null or not positive; a new openapi_apilist object
        // is then created, otherwise the linked entry is loaded by that id.
        DynamicObject openServletConfig;
        if (isNew) {
            openServletConfig = BusinessDataServiceHelper.newDynamicObject("openapi_apilist");
        } else {
            // 更新
            openServletConfig = BusinessDataServiceHelper.loadSingle(this.getView().getModel().getValue("openapirelateid"), "openapi_apilist");
        }

        // Number, name and app are copied from the agent, so the published API shares the agent's
        // code.
        openServletConfig.set("number", config.get("number"));
        openServletConfig.set("name", config.get("name"));
        openServletConfig.set("appid", config.get("appid"));
        openServletConfig.set("httpmethod", "1");
        // 查找开放API_开放自研API
        QFilter nameFilter = new QFilter("number", "=", "open_api");
        QFilter[] filters = new QFilter[]{nameFilter};
        DynamicObject openapiObject = BusinessDataServiceHelper.loadSingle("openapi_custom_sort", "masterid,name,number", filters);
        openServletConfig.set("customsort", openapiObject);
        openServletConfig.set("status", "C");
        openServletConfig.set("cosmicver", "6.0.1");
        openServletConfig.set("classname", base_sse_className);
        // urlformat takes the url built in beforeSave, e.g. "/v2/sse/service/demo/nagentaB3".
        openServletConfig.set("urlformat", config.get("url"));
        openServletConfig.set("discription", config.get("desc"));
        openServletConfig.set("stdmodifytime", new Date());
        openServletConfig.set("isvid", "kingdee");
        openServletConfig.set("version", "2");
        openServletConfig.set("isonlythirdappauth", "0");
        openServletConfig.set("apiservicetype", "4");
        //字段复制
        openServletConfig.set("modifier", config.get("modifierfield"));
        openServletConfig.set("creator", config.get("createrfield"));
        openServletConfig.set("createtime", config.get("createdatefield"));
        openServletConfig.set("modifytime", config.get("modifydatefield"));

        // These flags suppress warnings and interactive prompts so the save runs unattended, but
        // with strict validation.
        OperateOption saveOperateOption = OperateOption.create();
        saveOperateOption.setVariableValue("ignorewarn", String.valueOf(true));
        saveOperateOption.setVariableValue("ignoreinteraction", String.valueOf(true));

        saveOperateOption.setVariableValue("strictvalidation", String.valueOf(true));
        if (isNew) {
            OperationResult operationResult = OperationServiceHelper.executeOperate("save", "openapi_customservlet", new DynamicObject[]{openServletConfig}, saveOperateOption);
            // On failure only the first message of the first validation error, or the result's
            // message when there is none, is logged and shown, and issync stays unchanged.
            if (!operationResult.isSuccess()) {
                // 判断更新失败原因，返回前台
                String msg = operationResult.getValidateResult().getValidateErrors().isEmpty() ? operationResult.getMessage() : operationResult.getValidateResult().getValidateErrors().get(0).getAllErrorInfo().get(0).getMessage();
                log.error("syncopenapi-error:{}", msg);
                this.getView().showErrorNotification(msg);
                return;
            }
            // The new entry's primary key is stored and saved on the agent, so a later sync takes
            // the update branch instead of creating a duplicate.
            this.getView().getModel().setValue("openapirelateid", Long.parseLong(operationResult.getSuccessPkIds().get(0).toString()));
            this.executeSave();
        } else {
            // Existing entries are written directly through SaveServiceHelper.update, not through
            // the save operation used for new entries.
            SaveServiceHelper.update(openServletConfig);
        }
        // With isTest true the entry is written but the agent is not marked as synced.
        if (!isTest) {
            this.getView().getModel().setValue("issync", "1");
            this.executeSave();
            this.getView().showSuccessNotification("发布Agent成功！");
        }

    }

    /**
     * agent保存前处理
     *
     * @param evt
     */
    private void save(BeforeItemClickEvent evt) {

        // A published agent (issync "1") is locked: the save is cancelled before any other check
        // runs.
        DynamicObject config = this.getModel().getDataEntity();
        if ("1".equals(config.getString("issync"))) {
            this.getView().showErrorNotification("Agent已经发布，不允许修改！");
            evt.setCancel(true);
            return;
        }
        Object id = this.getView().getModel().getDataEntity().getPkValue();
        // The API number must be unique among aibase_agent records; a match is allowed only when
        // it is this record's own primary key.
        QFilter nameFilter = new QFilter(API_NUMBER, "=", this.getView().getModel().getValue(API_NUMBER));
        QFilter[] filters = new QFilter[]{nameFilter};
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("aibase_agent", API_NUMBER, filters);
        if (dynamicObject != null && !dynamicObject.getPkValue().equals(id)) {
            this.getView().showErrorNotification("API编码重复，请重新填写！");
            evt.setCancel(true);
            return;
        }
        QFilter apiFilter = new QFilter("number", "=", this.getView().getModel().getValue("number"));
        QFilter[] apifilters = new QFilter[]{apiFilter};
        dynamicObject = BusinessDataServiceHelper.loadSingle("openapi_apilist", API_NUMBER, apifilters);
        // A match in openapi_apilist is allowed only when it is the entry already linked through
        // openapirelateid; with no link, String.valueOf gives "null", which blocks any match.
        if (dynamicObject != null && (!String.valueOf(this.getView().getModel().getValue("openapirelateid")).equals(dynamicObject.getPkValue().toString()))) {
            this.getView().showErrorNotification("API编码重复，请重新填写！");
            evt.setCancel(true);
            return;
        }
        String number = (String) this.getView().getModel().getValue("number");
        if (!AibaseSSEService.validateAppCode(number)) {
            this.getView().showErrorNotification("API编码不符合规则！");
            evt.setCancel(true);
            return;
        }
        // The implementation class is required.
        String className = (String) this.getView().getModel().getValue(CLASS_NAME);
        if (StringUtils.isBlank(className)) {
            this.getView().showErrorNotification("Agent实现类没有填写，请必填！");
            evt.setCancel(true);
            return;
        }
        // Derives url and appcode into the model so they are saved along with the record.
        this.beforeSave();
    }

    /**
     * agent保存前处理
     */
    private boolean beforeSave() {
        // A blank issync defaults to "0", so the later "1".equals checks treat the record as
        // unpublished.
        if (StringUtils.isBlank(this.getView().getModel().getValue("issync"))) {
            this.getView().getModel().setValue("issync", "0");
        }
        // An app must be selected; otherwise getString is called on null and throws.
        DynamicObject dynamicObject = (DynamicObject) this.getView().getModel().getValue("appid");
        String appid = dynamicObject.getString("number");
        String apiCode = (String) this.getView().getModel().getValue(API_NUMBER);
        if (!AibaseSSEService.validateAppCode(apiCode)) {
            this.getView().showErrorNotification("API编码不符合规则！");
            return false;
        }
        // For example, app number "demo" and API code "nagentaB3" give
        // "/v2/sse/service/demo/nagentaB3".
        this.getView().getModel().setValue(URL, "/v2/sse/service/" + appid + "/" + apiCode);
        DynamicObject obj = getView().getModel().getDataEntity().getDynamicObject("appid");
        this.getView().getModel().setValue("appcode", obj.get(API_NUMBER));
        return true;
    }

    private OperationResult executeSave() {
        // isshowmessage is false, so the operation shows no message of its own and callers report
        // failures from the returned result.
        OperateOption saveOperateOption = OperateOption.create();
        saveOperateOption.setVariableValue("ignorewarn", String.valueOf(true));
        saveOperateOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        saveOperateOption.setVariableValue("isshowmessage", String.valueOf(false));
        saveOperateOption.setVariableValue("strictvalidation", String.valueOf(true));
        return this.getView().invokeOperation("save", saveOperateOption);
    }


    /**
     * Builds a sample chat request (content, session, request and assistant ids, empty extend and
     * history) as JSON and opens the API test form as a POST to the agent's url.
     */
    private void openApiTestForm() {
        DynamicObject config = this.getModel().getDataEntity();
        Map<String, Object> map = new HashMap<>();
        map.put("content", "你是谁？");
        map.put("sessionId", "test1");
        map.put("requestId", 1000000000001L);
        map.put("assistantId", config.getPkValue());
        map.put("extend", new HashMap<>());
        map.put("desc", "请勿修改外层结构，业务参数可以在字段extend字段添加！");
        map.put("historyMessages", new ArrayList<>());
        Map<String, Object> param = new HashMap<>(6);
        param.put("preData", JsonParser.toJson(map));
        param.put("isGetMethod", Boolean.FALSE);
        param.put("preUrl", this.getModel().getValue(URL));
        param.put("apiServiceType", ApiServiceType.CUSTOM.getOperation());
        FormOpener.showApiTestForm(this, ResManager.loadKDString("API测试", "OpenApiScriptApiFormPlugin_20", "bos-open-formplugin"), param, null);
    }


    /**
     * Tries up to count random numbers against aibase_agent and returns the first one not in use.
     */
    private static String getRandomNumber(Integer count) {
        String number = NUMBER_PREFIX + randomCode();
        QFilter nameFilter = new QFilter(API_NUMBER, "=", number);
        QFilter[] filters = new QFilter[]{nameFilter};
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("aibase_agent", API_NUMBER, filters);
        --count;
        if (dynamicObject == null) {
            return number;
        } else {
            // count is decremented before this check, so getRandomNumber(10) makes at most 10
            // lookups; when the last one also collides, "nagent1" is returned without checking.
            return count <= 0 ? NUMBER_PREFIX + 1 : getRandomNumber(count);
        }
    }

    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * 随机生成2-5位大小写字母数字组合
     */
    public static String randomCode() {
        // nextInt(4) yields 0 to 3, so the length is 2 to 5, with each character drawn from the 62
        // letters and digits.
        int length = RANDOM.nextInt(4) + 2;
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
