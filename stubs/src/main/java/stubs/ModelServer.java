/*
 * Stand-in for a model server: a small OpenAI-compatible chat-completions endpoint on 127.0.0.1.
 * POST /v1/chat/completions answers with reply(last user text), whole or streamed as server-sent
 * events (one chunk per word, a usage chunk, then [DONE]). Usage counts whitespace-separated
 * words: prompt tokens over all request messages, completion tokens over the reply.
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ModelServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final TypeReference<Map<String, Object>> MAP = new TypeReference<>() {
    };
    private static final AtomicLong COUNTER = new AtomicLong();

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private ModelServer(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts serving at once; port 0 picks a free port.
     */
    public static ModelServer start(int port) throws IOException {
        ModelServer modelServer = new ModelServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        modelServer.server.createContext("/v1/chat/completions", modelServer::handle);
        modelServer.server.setExecutor(modelServer.executor);
        modelServer.server.start();
        return modelServer;
    }

    public static void main(String[] args) throws IOException {
        ModelServer modelServer = start(Integer.getInteger("model.server.port", 8090));
        System.out.println("Model server stand-in at " + modelServer.getBaseUrl());
    }

    /**
     * The answer to a request whose last user message is the given text.
     */
    public static String reply(String lastUserText) {
        return "Echo: " + lastUserText;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/v1";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Unlike the OpenAI API, no Authorization header is checked. Request fields other than model,
     * messages and stream, such as max_tokens, temperature or n, are ignored, so there is always
     * exactly one choice.
     */
    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, error("Only POST is served"));
                return;
            }
            Map<String, Object> request;
            String lastUser = "";
            int promptTokens = 0;
            try {
                request = MAPPER.readValue(exchange.getRequestBody(), MAP);
                List<?> messages = (List<?>) request.get("messages");
                if (messages == null || messages.isEmpty()) {
                    throw new IllegalArgumentException("messages must not be empty");
                }
                for (Object item : messages) {
                    Map<?, ?> message = (Map<?, ?>) item;
                    String content = message.get("content") == null ? "" : message.get("content").toString();
                    promptTokens += words(content);
                    if ("user".equals(message.get("role"))) {
                        lastUser = content;
                    }
                }
            } catch (RuntimeException | IOException e) {
                send(exchange, 400, error("Bad request: " + e.getMessage()));
                return;
            }
            String reply = reply(lastUser);
            int completionTokens = words(reply);
            Map<String, Object> usage = new LinkedHashMap<>();
            usage.put("prompt_tokens", promptTokens);
            usage.put("completion_tokens", completionTokens);
            usage.put("total_tokens", promptTokens + completionTokens);
            // The OpenAI API rejects a request that names no model; this stub accepts it and
            // reports echo as the model.
            Object model = request.getOrDefault("model", "echo");

            if (!Boolean.TRUE.equals(request.get("stream"))) {
                Map<String, Object> message = new LinkedHashMap<>();
                message.put("role", "assistant");
                message.put("content", reply);
                Map<String, Object> body = completion("chat.completion", model, choice("message", message, "stop"));
                body.put("usage", usage);
                send(exchange, 200, MAPPER.writeValueAsString(body));
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // Split before each whitespace run that follows a word, so the pieces join back to
            // the exact reply.
            for (String piece : reply.split("(?<=\\S)(?=\\s)")) {
                // The OpenAI API's first streamed chunk carries the assistant role in its delta;
                // every chunk here carries only content.
                Object chunk = completion("chat.completion.chunk", model, choice("delta", Map.of("content", piece), null));
                event(out, MAPPER.writeValueAsString(chunk));
            }
            event(out, MAPPER.writeValueAsString(completion("chat.completion.chunk", model, choice("delta", Map.of(), "stop"))));
            // The OpenAI API sends this usage chunk only when stream_options.include_usage is
            // true; this stub always sends it.
            Map<String, Object> usageChunk = completion("chat.completion.chunk", model, null);
            usageChunk.put("usage", usage);
            event(out, MAPPER.writeValueAsString(usageChunk));
            event(out, "[DONE]");
        }
    }

    private static int words(String text) {
        return text.isBlank() ? 0 : text.trim().split("\\s+").length;
    }

    /**
     * A completion object; a null choice gives an empty choices list, as in a usage chunk.
     */
    private static Map<String, Object> completion(String object, Object model, Map<String, Object> choice) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("id", "chatcmpl-" + COUNTER.incrementAndGet());
        body.put("object", object);
        body.put("created", System.currentTimeMillis() / 1000);
        body.put("model", model);
        body.put("choices", choice == null ? List.of() : List.of(choice));
        return body;
    }

    private static Map<String, Object> choice(String key, Object value, String finishReason) {
        Map<String, Object> choice = new LinkedHashMap<>();
        choice.put("index", 0);
        choice.put(key, value);
        choice.put("finish_reason", finishReason);
        return choice;
    }

    private static String error(String message) throws IOException {
        return MAPPER.writeValueAsString(Map.of("error", Map.of("message", message)));
    }

    private static void event(OutputStream out, String data) throws IOException {
        out.write(("data: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
