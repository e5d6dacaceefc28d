/*
 * Stand-in for the host platform's request context: the one bound to the current thread, or null.
 * The host binds one per request with set.
 */
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private final String tenantId;
    private final String accountId;
    private final String userName;
    private final String clientFullContextPath;
    private final String traceId = UUID.randomUUID().toString().replace("-", "");

    public RequestContext(String tenantId, String accountId, String userName, String clientFullContextPath) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.userName = userName;
        this.clientFullContextPath = clientFullContextPath;
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    /**
     * Binds rc to the current thread; null unbinds.
     */
    public static void set(RequestContext rc) {
        if (rc == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(rc);
        }
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getUserName() {
        return userName;
    }

    public String getTraceId() {
        return traceId;
    }

    public long getOrgId() {
        return 0L;
    }

    public String getApi3rdAppId() {
        return "";
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }
}
