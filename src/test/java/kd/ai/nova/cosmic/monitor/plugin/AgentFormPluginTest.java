/*
 * The agent form (aibase_agent with AgentFormPlugin) opened through the form host stand-in and
 * used as a person would: numbering, saving, publishing, enabling.
 */
package kd.ai.nova.cosmic.monitor.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import kd.ai.nova.cosmic.TestData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Each test opens a new aibase_agent form through FormView, fills it through filledForm, and
 * clicks toolbar items. It then checks either the last entry of FormView.NOTIFICATIONS or the row
 * reloaded by the form's primary key. clickItem returns false when the plugin cancels the
 * operation, and a cancelled save leaves the primary key null.
 */
class AgentFormPluginTest {

    /**
     * Reads the newest notification; if none was posted the index is -1 and get throws.
     */
    private static String lastNotification() {
        return FormView.NOTIFICATIONS.get(FormView.NOTIFICATIONS.size() - 1);
    }

    /**
     * Reloads the agent by the form's primary key, so the asserts see what was stored and not the
     * form's in-memory values.
     */
    private static DynamicObject stored(FormView form) {
        return BusinessDataServiceHelper.loadSingle(form.getDataEntity().getPkValue(), "aibase_agent");
    }

    /**
     * A new agent form filled in with an app, a name and the implementation class.
     */
    private static FormView filledForm(String appNumber) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("aibase_agent");
        FormView form = FormView.open(parameter);
        // TestData.app inserts a new t_bos_app row on each call, so every form gets its own app id
        // even though the number demo repeats.
        form.setValue("appid", TestData.app(appNumber));
        form.setValue("name", "Helper");
        form.setValue("classname", "kd.ai.nova.cosmic.openapi.NovaXiaoKAgentPublish");
        return form;
    }

    @Test
    void newAgentGetsFreeNumberAndSavesItsUrl() {
        FormView form = filledForm("demo");
        String number = (String) form.getValue("number");
        // The plugin proposes a number when the form opens: nagent followed by two to five letters
        // or digits.
        assertTrue(number.matches("nagent[A-Za-z0-9]{2,5}"), number);

        assertTrue(form.clickItem("toolbarap", "save"));

        DynamicObject agent = stored(form);
        // The stored url is /v2/sse/service/, then the app number, then the agent number, e.g.
        // /v2/sse/service/demo/nagentAb3.
        assertEquals("/v2/sse/service/demo/" + number, agent.getString("url"));
        assertEquals("demo", agent.getString("appcode"));
        assertEquals("0", agent.getString("issync"));
    }

    @Test
    void saveIsCancelledWhenTheAgentBreaksARule() {
        // Publishing and enabling save the agent too, so the same checks hold for them.
        String agentNumber = TestData.unique("nagent");
        TestData.agent(TestData.app("demo"), agentNumber, "/u", "0");
        String apiNumber = TestData.unique("napi");
        TestData.openApi(apiNumber, "/v2/sse/service/demo/" + apiNumber);
        // Each entry breaks one rule and pairs by index with messages: an already published flag,
        // a number taken by an agent, a number taken by an open API entry, a number starting with
        // a digit, and a blank class name.
        List<Consumer<FormView>> breaks = List.of(
                form -> form.setValue("issync", "1"),
                form -> form.setValue("number", agentNumber),
                form -> form.setValue("number", apiNumber),
                form -> form.setValue("number", "1agent"),
                form -> form.setValue("classname", " "));
        List<String> messages = List.of("Agent已经发布，不允许修改！", "API编码重复，请重新填写！", "API编码重复，请重新填写！",
                "API编码不符合规则！", "Agent实现类没有填写，请必填！");
        // Each break is tried with save, openapipush and enabled, each on a fresh form, fifteen
        // refused operations in all.
        for (String item : List.of("save", "openapipush", "enabled")) {
            for (int i = 0; i < breaks.size(); i++) {
                FormView form = filledForm("demo");
                breaks.get(i).accept(form);
                assertFalse(form.clickItem("toolbarap", item));
                assertEquals(messages.get(i), lastNotification());
                assertEquals(null, form.getDataEntity().getPkValue());
            }
        }
    }

    @Test
    void publishCreatesTheOpenApiEntryOnce() {
        FormView form = filledForm("demo");
        form.setValue("desc", "finds answers");
        form.clickItem("toolbarap", "openapipush");
        assertEquals("发布Agent成功！", lastNotification());

        DynamicObject agent = stored(form);
        assertEquals("1", agent.getString("issync"));
        DynamicObject api = BusinessDataServiceHelper.loadSingle(agent.get("openapirelateid"), "openapi_apilist");
        assertEquals(agent.getString("number"), api.getString("number"));
        assertEquals("kd.ai.nova.cosmic.sse.AibaseSSEServletApi", api.getString("classname"));
        assertEquals(agent.getString("url"), api.getString("urlformat"));
        assertEquals("finds answers", api.getString("discription"));
        // Publishing files the entry under the open_api category and the agent's app, with the
        // description copied into discription.
        assertEquals("open_api", api.getDynamicObject("customsort").getString("number"));
        assertEquals("demo", api.getDynamicObject("appid").getString("number"));

        form.setValue("desc", "edited after publishing");
        // Once issync is 1 a second publish is refused, and the stored desc keeps the published
        // text.
        assertFalse(form.clickItem("toolbarap", "openapipush"));
        assertEquals("Agent已经发布，不允许修改！", lastNotification());
        assertEquals("finds answers", stored(form).getString("desc"));
    }

    @Test
    void enableSavesTheFlagAndApiTestIsNotOpen() {
        FormView form = filledForm("demo");
        form.clickItem("toolbarap", "enabled");
        assertEquals("1", stored(form).getString("enable"));
        form.clickItem("toolbarap", "apitest");
        assertEquals("功能暂未开放！", lastNotification());
    }
}
