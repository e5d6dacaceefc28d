/*
 * Stand-in for the host's session service: a plain stand-in that answers the trace id of the bound
 * request context as the session id, or a new random id when none is bound.
 */
package com.kingdee.seed.service;

import java.util.UUID;

import kd.bos.context.RequestContext;

public class SeedService {

    public String getSessionId() {
        RequestContext rc = RequestContext.get();
        return rc != null ? rc.getTraceId() : UUID.randomUUID().toString();
    }
}
