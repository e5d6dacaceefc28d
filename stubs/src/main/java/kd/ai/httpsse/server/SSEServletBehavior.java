/*
 * Stand-in for the SSE serving library's servlet behaviour: reads the request's parameters (POST
 * body, or GET query as a JSON object), creates the service class named by the service info, calls
 * it and writes each returned item as one "data:" event, flushed at once.
 */
package kd.ai.httpsse.server;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.ai.httpsse.core.KIterator;
import kd.ai.httpsse.core.SSEServiceInfo;
import kd.ai.httpsse.service.SSEService;

public class SSEServletBehavior {
    private final SSEServiceInfo info;

    private SSEServletBehavior(SSEServiceInfo info) {
        this.info = info;
    }

    /**
     * The forwarded client address is accepted but not used by this stand-in.
     */
    public static SSEServletBehavior getImpl(SSEServiceInfo info, String forwarded) {
        return new SSEServletBehavior(info);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        serve(new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8), response);
    }

    /**
     * The params are a JSON object holding the first value of each query parameter.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        request.getParameterMap().forEach((k, v) -> params.put(k, v.length == 0 ? null : v[0]));
        serve(new ObjectMapper().writeValueAsString(params), response);
    }

    private void serve(String params, HttpServletResponse response) throws IOException {
        SSEService service;
        try {
            service = (SSEService) Class.forName(info.getServiceName()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create SSE service " + info.getServiceName(), e);
        }
        KIterator<String> items = service.call(params);
        response.setStatus(200);
        response.setContentType("text/event-stream;charset=UTF-8");
        OutputStream out = response.getOutputStream();
        while (items.hasNext()) {
            out.write(("data: " + items.next() + "\n\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }
}
