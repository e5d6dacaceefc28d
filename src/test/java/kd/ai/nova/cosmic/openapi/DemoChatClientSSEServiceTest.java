/*
 * Agent chats through DemoChatClientSSEService against the model server stand-in, the executor
 * provider registration, and the trace that AibaseServiceStart's storage writes to the database.
 */
package kd.ai.nova.cosmic.openapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.ai.httpsse.core.BlockingIterator;
import kd.ai.nova.chat.ChatClient;
import kd.ai.nova.chat.ChatModelBuilder;
import kd.ai.nova.core.spi.executor.NovaExecutorServiceProvider;
import kd.ai.nova.cosmic.TestData;
import kd.ai.nova.cosmic.chat.AiccModelParser;
import kd.ai.nova.cosmic.monitor.log.nova.CosmicAgentLogStorage;
import kd.ai.nova.cosmic.spi.CosmicNovaExecutorServiceProvider;
import kd.ai.nova.cosmic.sse.model.AgentMsg;
import kd.ai.nova.cosmic.sse.model.ChatParams;
import kd.ai.nova.cosmic.start.AibaseServiceStart;
import kd.ai.nova.cosmic.util.SQLUtil;
import kd.ai.nova.observation.ObservationDataRequest;
import kd.ai.nova.observation.ObservationFactory;
import kd.ai.nova.observation.trace.SpanData;
import kd.ai.nova.observation.trace.SpanKind;
import kd.ai.nova.observation.trace.SpanType;
import kd.ai.nova.util.JsonParser;
import kd.bos.context.RequestContext;
import stubs.ModelServer;

class DemoChatClientSSEServiceTest {

    private static String aicc;

    @BeforeAll
    static void start() {
        // Clearing the storage first means the assertion below can only pass if
        // AibaseServiceStart.start registers CosmicAgentLogStorage itself.
        ObservationFactory.registerTraceStorage(null);
        new AibaseServiceStart().start();
        assertInstanceOf(CosmicAgentLogStorage.class, ObservationFactory.getTraceStorage());
        // Every params() call copies this model service number into extend as aiccNumber.
        aicc = TestData.modelService();
    }

    @AfterEach
    void unbind() {
        RequestContext.set(null);
    }

    /**
     * Builds the request that every chat test sends; aiccNumber is always added last, so it
     * replaces any value the caller passed.
     */
    private static ChatParams params(String content, Map<String, Object> extend) {
        ChatParams params = new ChatParams();
        params.setContent(content);
        // The HashMap copy is needed because callers pass Map.of, which is immutable, and the put
        // below would then throw.
        params.setExtend(new HashMap<>(extend));
        params.getExtend().put("aiccNumber", aicc);
        return params;
    }

    /**
     * Drains the iterator to its end; each item must be AgentMsg JSON with content type text, and
     * only the content is kept.
     */
    private static List<String> texts(Iterator<String> items) {
        List<String> texts = new ArrayList<>();
        items.forEachRemaining(item -> {
            AgentMsg msg = JsonParser.fromJson(item, AgentMsg.class);
            assertEquals("text", msg.getContentType());
            texts.add(msg.getContent());
        });
        return texts;
    }

    @Test
    void chatsStreamsTheReplyAndLogsItsTrace() throws Exception {
        TestData.bindContext();
        String content = "hello " + TestData.unique("q");

        List<String> texts = texts(new DemoChatClientSSEService().chats(params(content, Map.of())));

        // More than one piece shows that the reply arrived streamed; joined together, the pieces
        // must equal the model's whole reply.
        assertTrue(texts.size() > 1);
        assertEquals(ModelServer.reply(content), String.join("", texts));
        // The log row is found by its query text, which the unique suffix keeps distinct between
        // runs.
        Map<String, Object> log = TestData.awaitChatLog(content);
        assertEquals("OK", log.get("FSTATUS"));
        // The agent name and conversation id are fixed values that the service sets, since params
        // supplies neither.
        assertEquals("毛利分析", log.get("FAGENTNAME"));
        assertEquals("12345", log.get("FCONVERSATIONID"));
        assertNotNull(log.get("FENDTIME"));
        assertTrue((Integer) log.get("FELAPSEDTIME") >= 0);
        assertEquals(content, JsonParser.fromJson((String) log.get("FEXTEND"), Map.class).get("query"));
        // FREQUESTID is read back as a string and parsed to long, so it can match
        // finternalrequestid on the span table.
        List<Map<String, Object>> spans = SQLUtil.queryData("aidb", "SELECT fspantype, fattributes FROM t_nova_agent_chat_span_log WHERE finternalrequestid = ?",
                List.of("fspantype", "fattributes"), new Object[]{Long.parseLong((String) log.get("FREQUESTID"))});
        // Exactly one span is expected: the CHAT_MODEL span that ChatClient writes for each
        // request, with no tool or advisor spans.
        assertEquals(1, spans.size());
        assertEquals("CHAT_MODEL", spans.get(0).get("fspantype"));
        Map<?, ?> attributes = JsonParser.fromJson((String) spans.get(0).get("fattributes"), Map.class);
        assertTrue(attributes.get("input").toString().contains(content));
        assertEquals(ModelServer.reply(content), JsonParser.fromJson((String) attributes.get("output"), Map.class).get("text"));
        // The token total on the log row must equal the span's usage attribute; both come from the
        // usage that the model reports.
        assertEquals(log.get("FTOKENS"), attributes.get("gen_ai.usage.total_tokens"));
    }

    @Test
    void spanWithoutInternalIdIsStored() throws Exception {
        TestData.bindContext();
        CosmicAgentLogStorage storage = new CosmicAgentLogStorage();
        ObservationDataRequest request = storage.getRequestContext();
        // The first argument, the internal id, is null; the assertion below expects it to be
        // stored as 0.
        SpanData span = new SpanData(null, request.getRequestId(), request.getTraceId(), "s1", null,
                SpanType.TOOL_CALL, SpanKind.INTERNAL, "search", 1L, 1, 1, List.of("s1"));
        storage.updateSpan(request.getRequestId(), "s1", span, request.getContext());
        Map<String, Object> row = null;
        // Polls up to 50 times with 100 ms between tries, about 5 seconds in total, and stops as
        // soon as the row is found.
        for (int i = 0; i < 50 && (row = SQLUtil.queryDataOne("aidb", "SELECT finternalid FROM t_nova_agent_chat_span_log WHERE finternalrequestid = ?",
                null, new Object[]{request.getRequestId()})) == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull(row);
        // The key is upper case even though the column was selected in lower case, matching the
        // FSTATUS-style keys of the log row.
        assertEquals(0L, row.get("FINTERNALID"));
    }

    @Test
    void chatAsksTheQueryOrTheDefaultPromptAndRunPutsTheWholeReply() {
        TestData.bindContext();
        DemoChatClientSSEService service = new DemoChatClientSSEService();
        // chat asks the query from extend and ignores content; with no query it asks a fixed
        // default prompt instead.
        assertEquals(ModelServer.reply("summarise"), String.join("", texts(service.chat(params("unused", Map.of("query", "summarise"))))));
        assertEquals(ModelServer.reply("我想创建一个技能，该技能能帮我自动总结周报"), String.join("", texts(service.chat(params("unused", Map.of())))));

        BlockingIterator<String> iterator = new BlockingIterator<>();
        // run puts the whole reply as one item; finish then adds the end marker, without which
        // hasNext below would block forever.
        service.run(params("unused", Map.of("query", "once")).getExtend(), iterator);
        iterator.finish();
        assertEquals(ModelServer.reply("once"), iterator.next());
        assertTrue(!iterator.hasNext());
    }

    @Test
    void streamingRunsOnTheRegisteredExecutor() {
        // ServiceLoader must find CosmicNovaExecutorServiceProvider first, because
        // ChatClient.stream runs on the executor of the first provider it finds.
        assertInstanceOf(CosmicNovaExecutorServiceProvider.class, ServiceLoader.load(NovaExecutorServiceProvider.class).findFirst().orElseThrow());
        List<String> threads = new ArrayList<>();
        // blockLast waits for the last chunk, so the thread names list is complete when the
        // assertion runs.
        ChatClient.builder(ChatModelBuilder.create(AiccModelParser.fromNumber(aicc).parse())).build()
                .request().user("which thread").stream()
                .doOnNext(chunk -> threads.add(Thread.currentThread().getName())).blockLast();
        // Every chunk must be handled on a thread of the registered pool; the list is printed if
        // the check fails.
        assertTrue(threads.stream().allMatch(name -> name.startsWith("cosmic_nova_thread_pool")), threads.toString());
    }
}
