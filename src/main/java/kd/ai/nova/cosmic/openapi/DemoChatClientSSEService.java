/*
 * Runs chat requests against a model chosen by the "aiccNumber" entry of a parameter map, with
 * skills loaded from the classpath folder "skills" and attached through a SkillAdvisor. run makes
 * one blocking call and puts the reply text into an iterator the caller supplies. chats and chat
 * stream the reply, convert each chunk into a text AgentMsg and collect the messages in a new
 * XiaoKBlockingIterator. Both streaming methods block until the stream ends and mark the iterator
 * finished before returning it, so callers receive a complete buffer; chats is the variant
 * NovaXiaoKAgentPublish uses.
 */
package kd.ai.nova.cosmic.openapi;

import java.util.List;
import java.util.Map;

import kd.ai.httpsse.core.BlockingIterator;
import kd.ai.nova.chat.ChatClient;
import kd.ai.nova.chat.ChatModelBuilder;
import kd.ai.nova.chat.ModelOptions;
import kd.ai.nova.chat.advisor.SkillAdvisor;
import kd.ai.nova.chat.advisor.ToolCallAdvisor;
import kd.ai.nova.chat.advisor.api.Advisor;
import kd.ai.nova.core.model.chat.response.ChatResponse;
import kd.ai.nova.core.skills.SkillMetadata;
import kd.ai.nova.core.skills.registry.SkillRegistry;
import kd.ai.nova.core.skills.registry.classpath.ClasspathSkillRegistry;
import kd.ai.nova.core.tool.ToolCallback;
import kd.ai.nova.cosmic.chat.AiccModelParser;
import kd.ai.nova.cosmic.sse.core.XiaoKBlockingIterator;
import kd.ai.nova.cosmic.sse.enums.AgentContentType;
import kd.ai.nova.cosmic.sse.model.AgentMsg;
import kd.ai.nova.cosmic.sse.model.ChatParams;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DemoChatClientSSEService {

    private static final Logger logger = LoggerFactory.getLogger(DemoChatClientSSEService.class);
    /**
     * Requires params to hold "aiccNumber"; if it is absent, toString on the null value throws
     * NullPointerException before any model is built. The optional "query" entry supplies the user
     * message and falls back to a fixed demo prompt.
     */
    public void run(Map<String, Object> params, BlockingIterator<String> iterator) {
        // 创建builder实例，并通过ModelOptions创建模型对象
        ModelOptions modelOptions= AiccModelParser.fromNumber(params.get("aiccNumber").toString()).parse();
        ChatModelBuilder modelBuilder = ChatModelBuilder.create(modelOptions);

        // 使用类路径技能仓库
        SkillRegistry skillRegistry = ClasspathSkillRegistry.builder()
                .classpathPath("skills")
                .build();

        // The listed skills are only printed; the advisor is given the registry itself, not this
        // list.
        List<SkillMetadata> skills = skillRegistry.listAll();
        System.out.println("Loaded skill: " +skills);

        // 创建技能Advisor
        SkillAdvisor skillAdvisor = SkillAdvisor.builder().skillRegistry(skillRegistry).build();

        // 通过builder创建ChatClient，并设置技能Advisor
        ChatClient client = ChatClient.builder(modelBuilder)
                .defaultAdvisors(new Advisor[]{skillAdvisor, new ToolCallAdvisor(10)})
                .build();

        // 创建ChatRequest并发送
        ChatResponse chatResponse = client.request()
                .user(params.getOrDefault("query", "我想创建一个技能，该技能能帮我自动总结周报").toString())
                .tools(new ToolCallback[0]) // 这里可以添加本地工具
                .call();

        // 获取响应文本信息
        String text = chatResponse.aiMessage().getText();

        // 将结果写入迭代器
        iterator.put(text);

    }

    /**
     * Takes the model number from the extend map and the user message from the ChatParams content.
     * It builds the client with a fixed agent name, a fixed conversation id and only the skill
     * advisor, without the ToolCallAdvisor that run and chat add.
     */
    public XiaoKBlockingIterator<AgentMsg> chats(ChatParams chatParams) {
        Map<String, Object> params = chatParams.getExtend();
        // 使用类路径技能仓库
        SkillRegistry skillRegistry = ClasspathSkillRegistry.builder()
                .classpathPath("skills")
                .build();
        // 创建技能Advisor
        SkillAdvisor skillAdvisor = SkillAdvisor.builder().skillRegistry(skillRegistry).build();
        // 创建builder实例，并通过ModelOptions创建模型对象
        ModelOptions modelOptions= AiccModelParser.fromNumber(params.get("aiccNumber").toString()).parse();
        ChatModelBuilder modelBuilder = ChatModelBuilder.create(modelOptions);
        // 通过builder创建ChatClient对象
        ChatClient client = ChatClient.builder(modelBuilder)
                .agentName("毛利分析")
                .conversationId("12345")
                .defaultAdvisors(new Advisor[]{skillAdvisor})
                .build();
        XiaoKBlockingIterator<AgentMsg> iterator = new XiaoKBlockingIterator<>();
        // blockLast waits for the whole stream, so every chunk has been put into the iterator
        // before finish is called and the iterator is returned.
        client.request()                                         // 创建ChatRequest:
                .user(chatParams.getContent())                                                       // - 用户消息
                .stream()
                .doOnNext(cr -> iterator.putK(convertToAgentMsg(cr)))
                .blockLast();
        // 完成
        iterator.finish();
        return iterator;
    }

    /**
     * Same flow as chats, but the user message comes from the "query" entry of the extend map,
     * with the demo prompt as the default. The client also carries a ToolCallAdvisor(10), and the
     * request passes an empty local tool array.
     */
    public XiaoKBlockingIterator<AgentMsg> chat(ChatParams chatParams){
        Map<String, Object> params = chatParams.getExtend();

        // 创建builder实例，并通过ModelOptions创建模型对象
        ModelOptions modelOptions= AiccModelParser.fromNumber(params.get("aiccNumber").toString()).parse();
        ChatModelBuilder modelBuilder = ChatModelBuilder.create(modelOptions);

        // 使用类路径技能仓库
        SkillRegistry skillRegistry = ClasspathSkillRegistry.builder()
                .classpathPath("skills")
                .build();
        List<SkillMetadata> skills = skillRegistry.listAll();
        System.out.println("Loaded skill: " +skills);
        // 创建技能Advisor
        SkillAdvisor skillAdvisor = SkillAdvisor.builder().skillRegistry(skillRegistry).build();

        // 通过builder创建ChatClient，并设置技能Advisor
        ChatClient client = ChatClient.builder(modelBuilder)
                .defaultAdvisors(new Advisor[]{skillAdvisor, new ToolCallAdvisor(10)})
                .build();
        XiaoKBlockingIterator<AgentMsg> iterator = new XiaoKBlockingIterator<>();
        client.request()                                         // 创建ChatRequest:
                .user(params.getOrDefault("query", "我想创建一个技能，该技能能帮我自动总结周报").toString())                                                       // - 用户消息
                .tools(new ToolCallback[0])                                                   // - 本地Tool调用
                .stream()
                .doOnNext(cr -> iterator.putK(convertToAgentMsg(cr)))
                .blockLast();
        // 完成
        iterator.finish();
        return iterator;
    }

    /**
     * Wraps one streamed chunk's text as an AgentMsg of content type text, so each chunk becomes
     * its own message.
     */
    private AgentMsg convertToAgentMsg(ChatResponse chatResponse){
        String text = chatResponse.aiMessage().getText();
        return AgentMsg.builder().contentType(AgentContentType.text.name()).content(text).build();
    }
}
