/*
 * Published agents over HTTP through the example host: the agent list, a chat answered as SSE
 * events by AibaseSSEServletApi, and its error paths.
 */
package kd.ai.nova.cosmic.sse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import example.ExampleHost;
import kd.ai.nova.cosmic.TestData;
import kd.ai.nova.cosmic.sse.model.AgentMsg;
import kd.ai.nova.util.JsonParser;
import stubs.ModelServer;

class AibaseSSEServletApiTest {

    private static ExampleHost host;
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the host pick a free port, which getBaseUrl then includes.
        host = ExampleHost.start(0);
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
    }

    private static HttpResponse<String> post(String url, String body) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Splits an SSE body on blank lines; split drops the empty text after the final separator, so
     * no empty event is produced.
     */
    private static List<String> events(String body) {
        List<String> events = new ArrayList<>();
        for (String event : body.split("\n\n")) {
            // Each event must be a single data line; the event itself is the failure message.
            assertTrue(event.startsWith("data: "), event);
            events.add(event.substring("data: ".length()));
        }
        return events;
    }

    @Test
    void publishedAgentIsListedAndAnswersOverSse() throws Exception {
        String number = TestData.unique("nagent");
        String url = "/v2/sse/service/demo/" + number;
        TestData.agent(TestData.app("demo"), number, url, "1");
        // Registers the path as an open API, so the agent's url is served by the host.
        TestData.openApi(number, url);
        HttpResponse<String> agents = HTTP.send(HttpRequest.newBuilder(URI.create(host.getBaseUrl() + "kapi/nova/getAgents")).build(),
                HttpResponse.BodyHandlers.ofString());
        List<Map<String, Object>> data = (List<Map<String, Object>>) JsonParser.fromJson(agents.body(), Map.class).get("data");
        Map<String, Object> agent = data.stream().filter(a -> number.equals(a.get("number"))).findFirst().orElseThrow();
        // The listed url is the base url plus kapi plus the stored path, and the chat below posts
        // to exactly that url.
        assertEquals(host.getBaseUrl() + "kapi" + url, agent.get("url"));

        String content = "over http " + TestData.unique("q");
        // The body uses the same fields that ChatParams carries: content and extend.aiccNumber.
        HttpResponse<String> answer = post((String) agent.get("url"),
                JsonParser.toJson(Map.of("content", content, "extend", Map.of("aiccNumber", TestData.modelService()))));

        assertEquals(200, answer.statusCode());
        // Only the prefix is checked, since a charset may follow the media type.
        assertTrue(answer.headers().firstValue("Content-Type").orElse("").startsWith("text/event-stream"));
        List<String> events = events(answer.body());
        assertTrue(events.size() > 1);
        StringBuilder reply = new StringBuilder();
        for (String event : events) {
            AgentMsg msg = JsonParser.fromJson(event, AgentMsg.class);
            assertEquals("text", msg.getContentType());
            reply.append(msg.getContent());
        }
        assertEquals(ModelServer.reply(content), reply.toString());
        // A stored log with status OK shows that a chat over HTTP is traced just like a direct
        // service call.
        assertEquals("OK", TestData.awaitChatLog(content).get("FSTATUS"));
    }

    @Test
    void badPathsAnswerOneErrorEventWithStatus500() throws Exception {
        String noAgent = TestData.unique("nagent");
        // Each path maps to the exact error message it must produce: a path with a single segment
        // after service, a number starting with a digit, and an agent number with no agent behind
        // it.
        Map<String, String> messages = Map.of(
                "/v2/sse/service/" + TestData.unique("onlyone"), "Index 1 out of bounds for length 1",
                "/v2/sse/service/demo/1" + noAgent, "apiCode is illegal",
                "/v2/sse/service/demo/" + noAgent, "apicode is illegal,plase register openapi!");
        for (Map.Entry<String, String> path : messages.entrySet()) {
            // Every path is registered first, so each failure comes from the servlet's own checks
            // on the path and not from an unknown route.
            TestData.openApi(TestData.unique("napi"), path.getKey());
            HttpResponse<String> answer = post(host.getBaseUrl() + "kapi" + path.getKey(), "{}");
            assertEquals(500, answer.statusCode());
            // A failure must produce exactly one event, the message placed as a JSON string in the
            // error format, and status 500.
            assertEquals(List.of("{\"status\":false,\"errorMsg\":\"" + path.getValue() + "\"}"), events(answer.body()));
        }
    }
}
