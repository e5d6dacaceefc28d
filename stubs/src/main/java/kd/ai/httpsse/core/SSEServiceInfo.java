/* Stand-in for the SSE serving library's service entry: the app and the SSEService class name. */
package kd.ai.httpsse.core;

public class SSEServiceInfo {
    private final String appId;
    private final String serviceName;

    public SSEServiceInfo(String appId, String serviceName) {
        this.appId = appId;
        this.serviceName = serviceName;
    }

    public String getAppId() {
        return appId;
    }

    public String getServiceName() {
        return serviceName;
    }
}
