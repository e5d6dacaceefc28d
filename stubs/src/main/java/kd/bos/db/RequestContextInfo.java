/*
 * Stand-in for the host platform's captured request context: binds a context with the given tenant
 * and account to the current thread until the returned resource is closed.
 */
package kd.bos.db;

import kd.bos.context.RequestContext;

public class RequestContextInfo {

    private final String tenantId;
    private final String accountId;

    public RequestContextInfo(String tenantId, String accountId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    public AutoCloseable setupThreadRequestContext() {
        RequestContext previous = RequestContext.get();
        RequestContext.set(new RequestContext(tenantId, accountId, previous != null ? previous.getUserName() : null, null));
        return () -> RequestContext.set(previous);
    }
}
