/*
 * Stand-in for the AI framework's chat client. A request sends the user text to the model's
 * OpenAI-compatible chat-completions endpoint (ModelOptions baseUrl, bearer apiKey, custom headers,
 * sampling values): call() waits for the whole reply, stream() emits one response per streamed
 * chunk and runs on the executor of the first NovaExecutorServiceProvider that ServiceLoader finds.
 * While ObservationFactory holds a trace storage, each request is traced as one CHAT_MODEL span.
 * Advisors and tools are accepted but not run.
 */
package kd.ai.nova.chat;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.fasterxml.jackson.core.type.TypeReference;

import kd.ai.nova.chat.advisor.api.Advisor;
import kd.ai.nova.core.data.message.AiMessage;
import kd.ai.nova.core.data.message.ChatMessageSerializer;
import kd.ai.nova.core.model.chat.response.ChatResponse;
import kd.ai.nova.core.spi.executor.NovaExecutorServiceProvider;
import kd.ai.nova.core.tool.ToolCallback;
import kd.ai.nova.exceptions.NovaException;
import kd.ai.nova.observation.ObservationDataRequest;
import kd.ai.nova.observation.ObservationFactory;
import kd.ai.nova.observation.trace.SpanData;
import kd.ai.nova.observation.trace.SpanKind;
import kd.ai.nova.observation.trace.SpanStatus;
import kd.ai.nova.observation.trace.SpanType;
import kd.ai.nova.observation.trace.TraceData;
import kd.ai.nova.observation.trace.storage.TraceDataStorage;
import kd.ai.nova.observation.trace.storage.TraceDataStorage.StatusCode;
import kd.ai.nova.util.IdGenerator;
import kd.ai.nova.util.JsonParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

public class ChatClient {

    private static final Logger logger = LoggerFactory.getLogger(ChatClient.class);
    private static final String COMPLETIONS_PATH = "/chat/completions";
    private static final TypeReference<Map<String, Object>> MAP = new TypeReference<>() {
    };
    private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    /**
     * Made on first use from the executor of the first provider found, or else a cached pool of
     * daemon threads; the provider's createExecutor is called once per process.
     */
    private static Scheduler scheduler;

    private ModelOptions options;
    private String agentName;
    private String conversationId;

    public static Builder builder(ChatModelBuilder modelBuilder) {
        Builder builder = new Builder();
        builder.options = modelBuilder.getOptions();
        return builder;
    }

    public RequestSpec request() {
        return new RequestSpec();
    }

    private static synchronized Scheduler scheduler() {
        if (scheduler == null) {
            Iterator<NovaExecutorServiceProvider> providers = ServiceLoader.load(NovaExecutorServiceProvider.class).iterator();
            ExecutorService executor = providers.hasNext() ? providers.next().createExecutor() : Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(r, "nova-chat");
                thread.setDaemon(true);
                return thread;
            });
            scheduler = Schedulers.fromExecutorService(executor);
        }
        return scheduler;
    }

    /**
     * One chat request: the user text, then call() or stream().
     */
    public class RequestSpec {
        private String user;

        public RequestSpec user(String user) {
            this.user = user;
            return this;
        }

        /**
         * Accepted and not called: the stand-in runs no tools.
         */
        public RequestSpec tools(ToolCallback[] tools) {
            return this;
        }

        /**
         * Blocks until the whole reply is read; a failure is traced as ERROR and then thrown.
         */
        public ChatResponse call() {
            List<Map<String, Object>> messages = messages();
            Trace trace = startTrace(messages);
            ChatResponse response;
            try {
                HttpResponse<String> http = send(messages, false, HttpResponse.BodyHandlers.ofString());
                checkStatus(http.statusCode(), http.body());
                Map<String, Object> body = JsonParser.fromJson(http.body(), MAP);
                List<?> choices = (List<?>) body.get("choices");
                if (choices == null || choices.isEmpty()) {
                    throw new NovaException("Model answered without choices: " + http.body());
                }
                Object content = ((Map<?, ?>) ((Map<?, ?>) choices.get(0)).get("message")).get("content");
                response = new ChatResponse(new AiMessage(content == null ? "" : content.toString()), totalTokens(body));
            } catch (RuntimeException e) {
                endTrace(trace, null, null);
                throw e;
            }
            endTrace(trace, response.aiMessage().getText(), response.totalTokens());
            return response;
        }

        /**
         * Emits one response per chunk with delta content; the trace ends before the Flux
         * completes or fails.
         */
        public Flux<ChatResponse> stream() {
            List<Map<String, Object>> messages = messages();
            Trace trace = startTrace(messages);
            return Flux.<ChatResponse>create(sink -> {
                StringBuilder text = new StringBuilder();
                Integer tokens = null;
                try {
                    HttpResponse<Stream<String>> http = send(messages, true, HttpResponse.BodyHandlers.ofLines());
                    try (Stream<String> lines = http.body()) {
                        if (http.statusCode() / 100 != 2) {
                            checkStatus(http.statusCode(), lines.collect(Collectors.joining("\n")));
                        }
                        for (Iterator<String> it = lines.iterator(); it.hasNext(); ) {
                            String line = it.next();
                            if (!line.startsWith("data:")) {
                                continue;
                            }
                            String data = line.substring(5).trim();
                            if ("[DONE]".equals(data)) {
                                break;
                            }
                            Map<String, Object> chunk = JsonParser.fromJson(data, MAP);
                            Integer chunkTokens = totalTokens(chunk);
                            tokens = chunkTokens != null ? chunkTokens : tokens;
                            List<?> choices = (List<?>) chunk.get("choices");
                            Map<?, ?> delta = choices == null || choices.isEmpty() ? null : (Map<?, ?>) ((Map<?, ?>) choices.get(0)).get("delta");
                            Object content = delta == null ? null : delta.get("content");
                            if (content != null && !content.toString().isEmpty()) {
                                text.append(content);
                                sink.next(new ChatResponse(new AiMessage(content.toString()), chunkTokens));
                            }
                        }
                    }
                } catch (RuntimeException e) {
                    endTrace(trace, null, null);
                    sink.error(e);
                    return;
                }
                endTrace(trace, text.toString(), tokens);
                sink.complete();
            }).subscribeOn(scheduler());
        }

        private List<Map<String, Object>> messages() {
            Map<String, Object> message = new LinkedHashMap<>();
            message.put("role", "user");
            message.put("content", user);
            return List.of(message);
        }

        /**
         * Runs on the caller's thread. Untraced (null) when no storage is registered or its
         * getRequestContext fails.
         */
        private Trace startTrace(List<Map<String, Object>> messages) {
            TraceDataStorage storage = ObservationFactory.getTraceStorage();
            if (storage == null) {
                return null;
            }
            ObservationDataRequest request;
            try {
                request = storage.getRequestContext();
            } catch (RuntimeException e) {
                logger.warn("Chat request runs untraced, no request context: {}", e.getMessage());
                return null;
            }
            TraceData traceData = new TraceData();
            traceData.setInternalRequestId(request.getRequestId());
            traceData.setTraceId(request.getTraceId());
            traceData.setQuery(user);
            traceData.setAgentName(agentName);
            traceData.setConversationId(conversationId);
            traceData.setSource("chat");
            traceData.setStatusCode(StatusCode.UNSET);
            traceData.setStartTime(System.currentTimeMillis());
            traceData.setTotalTokenCount(0);
            storage.saveTraceStart(traceData, request.getContext());

            String spanId = UUID.randomUUID().toString();
            SpanData span = new SpanData(IdGenerator.getNextId(), request.getRequestId(), request.getTraceId(), spanId, null,
                    SpanType.CHAT_MODEL, SpanKind.CLIENT, "ChatModel", System.currentTimeMillis() * 1_000_000L, 0, 0, List.of(spanId));
            span.getAttributes().put("input", JsonParser.toJson(messages));
            storage.saveSpan(request.getRequestId(), span, request.getContext());
            return new Trace(storage, request, span);
        }
    }

    /**
     * A null text means the request failed and ends the trace as ERROR.
     */
    private static void endTrace(Trace trace, String text, Integer totalTokens) {
        if (trace == null) {
            return;
        }
        StatusCode status = text == null ? StatusCode.ERROR : StatusCode.OK;
        SpanData span = trace.span();
        span.setEndTime(System.currentTimeMillis() * 1_000_000L);
        span.setStatus(new SpanStatus(status));
        if (text != null) {
            span.getAttributes().put("output", ChatMessageSerializer.messageToJson(new AiMessage(text)));
            if (totalTokens != null) {
                span.getAttributes().put("gen_ai.usage.total_tokens", totalTokens);
            }
        }
        Long requestId = trace.request().getRequestId();
        Map<String, Object> context = trace.request().getContext();
        trace.storage().updateSpan(requestId, span.getSpanId(), span, context);
        trace.storage().updateTraceEnd(requestId, System.currentTimeMillis(), status, context);
    }

    private <T> HttpResponse<T> send(List<Map<String, Object>> messages, boolean stream, HttpResponse.BodyHandler<T> handler) {
        String baseUrl = options.getBaseUrl();
        if (baseUrl == null || baseUrl.isBlank()) {
            throw new NovaException("Model baseUrl is not set");
        }
        String url = baseUrl.endsWith(COMPLETIONS_PATH) ? baseUrl : baseUrl.replaceAll("/+$", "") + COMPLETIONS_PATH;
        Map<String, Object> body = new LinkedHashMap<>();
        putIfSet(body, "model", options.getModel());
        body.put("messages", messages);
        putIfSet(body, "temperature", options.getTemperature());
        putIfSet(body, "top_p", options.getTopP());
        putIfSet(body, "max_tokens", options.getMaxTokens());
        putIfSet(body, "presence_penalty", options.getPresencePenalty());
        putIfSet(body, "frequency_penalty", options.getFrequencyPenalty());
        body.put("stream", stream);
        if (stream) {
            body.put("stream_options", Map.of("include_usage", true));
        }
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(JsonParser.toJson(body)));
        if (options.getApiKey() != null) {
            request.header("Authorization", "Bearer " + options.getApiKey());
        }
        // A custom header replaces a default one of the same name.
        options.getCustomHeaders().forEach((name, value) -> {
            if (value != null) {
                request.setHeader(name, value);
            }
        });
        try {
            return HTTP.send(request.build(), handler);
        } catch (IOException e) {
            throw new NovaException("Model request to " + url + " failed: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new NovaException("Model request to " + url + " was interrupted", e);
        }
    }

    private static void putIfSet(Map<String, Object> body, String key, Object value) {
        if (value != null) {
            body.put(key, value);
        }
    }

    private static void checkStatus(int status, String body) {
        if (status / 100 != 2) {
            throw new NovaException("Model server answered HTTP " + status + ": " + body);
        }
    }

    private static Integer totalTokens(Map<String, Object> body) {
        Object usage = body.get("usage");
        Object total = usage instanceof Map ? ((Map<?, ?>) usage).get("total_tokens") : null;
        return total instanceof Number ? ((Number) total).intValue() : null;
    }

    private record Trace(TraceDataStorage storage, ObservationDataRequest request, SpanData span) {
    }

    public static class Builder {
        private ModelOptions options;
        private String agentName;
        private String conversationId;

        /**
         * Accepted and not run: the stand-in has no advisor chain.
         */
        public Builder defaultAdvisors(Advisor[] advisors) {
            return this;
        }

        public Builder agentName(String agentName) {
            this.agentName = agentName;
            return this;
        }

        public Builder conversationId(String conversationId) {
            this.conversationId = conversationId;
            return this;
        }

        public ChatClient build() {
            ChatClient client = new ChatClient();
            client.options = this.options;
            client.agentName = this.agentName;
            client.conversationId = this.conversationId;
            return client;
        }
    }
}
