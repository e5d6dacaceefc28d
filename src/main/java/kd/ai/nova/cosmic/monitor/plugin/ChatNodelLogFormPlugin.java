/*
 * Fills a custom control with the execution tree of one chat request when the chat log form opens.
 * The request ID and summary values arrive as custom parameters from the log list. The spans come
 * from AgentNodeLogService, spans without a parent are pointed at a synthetic root with spanId -1,
 * and the root plus the spans go to the control under nodeList. A toolbar refresh item reloads the
 * view.
 */
package kd.ai.nova.cosmic.monitor.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.nova.cosmic.monitor.plugin.dao.AgentTraceLogMapper;
import kd.ai.nova.cosmic.monitor.plugin.service.AgentNodeLogService;
import kd.ai.nova.util.JsonParser;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ChatNodelLogFormPlugin extends AbstractFormPlugin implements ItemClickListener {


    /**
     * Static, so one service instance is shared by every form instance of this plugin.
     */
    private static AgentNodeLogService agentNodeLogService = new AgentNodeLogService();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolbar = this.getView().getControl("toolbarap");
        toolbar.addItemClickListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent event) {
        String itemKey = event.getItemKey();
        if (StringUtils.equals("refresh", itemKey)) {
            this.getView().updateView();
            this.getView().showSuccessNotification("刷新成功！");
        }

    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        if (formShowParameter != null && formShowParameter.getCustomParams() != null) {
            // Without a requestId the method returns before touching the control.
            String requestId = (String) formShowParameter.getCustomParams().get("requestId");
            if (requestId == null) {
                return;
            }
            String elapsedTime = (String) formShowParameter.getCustomParams().get("elapsedTime");
            String starttime = (String) formShowParameter.getCustomParams().get("starttime");

            CustomControl control = this.getControl("agent_chat_log");

            // 获取执行过程记录
            List<Map<String, Object>> spans = agentNodeLogService.getChatSpanList(requestId);
            Map<String, List<Map<String, Object>>> data = new HashMap<>();

            // 没有父节点的记录挂到根节点下
            spans.forEach(span -> {
                // Null or blank parent IDs become -1, the spanId of the root added below, so
                // top-level spans hang under that root.
                if (span.get("parentSpanId") == null || StringUtils.isBlank(span.get("parentSpanId"))) {
                    span.put("parentSpanId", -1);
                }
            });

            // extend is the JSON payload passed by the list; its query value becomes the root's
            // inputs, or an empty string if absent.
            Map rootData = JsonParser.fromJson((String) formShowParameter.getCustomParams().get("extend"), Map.class);
            Map<String, Object> root = new HashMap<String, Object>() {{
                put("name", "请求ID:" + requestId);
                // status arrives as a raw code and is mapped here, so for example OK becomes the
                // success label.
                put("status", AgentTraceLogMapper.getStatus(formShowParameter.getCustomParams().get("status").toString()));
                put("elapsedTime", elapsedTime);
                put("tokens", formShowParameter.getCustomParams().get("tokens"));
                put("startTime", starttime);
                put("spanId", -1);
                put("parentSpanId", "");
                put("type", "loop");
                put("inputs", rootData.getOrDefault("query", ""));
                // Root outputs come from the first span's outputs, parsed as JSON with its text
                // value taken. If parsing throws, the raw value is kept. With no spans, the root
                // has no outputs key at all.
                if (spans.size() > 0) {
                    Object output = spans.get(0).get("outputs");
                    try {
                        put("outputs", output != null ? JsonParser.fromJson(output.toString(), Map.class).get("text") : "");
                    } catch (Exception e) {
                        put("outputs", output);
                    }
                }
            }};
            // Inserting at index 0 puts the root first in nodeList, ahead of the spans in service
            // order.
            spans.add(0, root);
            data.put("nodeList", spans);
            control.setData(data);


        }

    }

    @Override
    public void customEvent(CustomEventArgs e) {

    }

}
