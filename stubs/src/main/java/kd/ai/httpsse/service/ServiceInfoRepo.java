/* Stand-in for the SSE serving library's per-process registry of services by code. */
package kd.ai.httpsse.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.httpsse.core.SSEServiceInfo;

public class ServiceInfoRepo {
    private static final ServiceInfoRepo CURRENT = new ServiceInfoRepo();

    private final Map<String, SSEServiceInfo> infos = new ConcurrentHashMap<>();

    public static ServiceInfoRepo current() {
        return CURRENT;
    }

    public boolean exists(String code) {
        return infos.containsKey(code);
    }

    public void register(String code, SSEServiceInfo info) {
        infos.put(code, info);
    }
}
