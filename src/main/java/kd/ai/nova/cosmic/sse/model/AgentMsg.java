/*
 * Models one streamed agent message, created through a nested builder that checks the content type
 * before copying its staged values into a new instance. After building, only the trace and session
 * ids can still be changed through setters, and every other field is read-only, so a message must
 * be fully configured on the builder. XiaoKAgentPublishService streams these messages through a
 * XiaoKBlockingIterator, which turns each one into JSON.
 */
package kd.ai.nova.cosmic.sse.model;

import kd.ai.nova.cosmic.sse.enums.AgentContentType;
import kd.bos.dataentity.utils.StringUtils;

public class AgentMsg  {

    private String content;
    private String requestId;
    private String contentType;
    private String traceId;
    private String sessionId;
    private String assistantId;
    /**
     * Stays false unless the builder sets it; status has no initializer and so also starts false.
     */
    private boolean isFinish = false;
    private boolean status;

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getAssistantId() {
        return assistantId;
    }

    public String getContent() {
        return content;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getContentType() {
        return contentType;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean isFinish() {
        return isFinish;
    }
    public boolean isStatus() {
        return status;
    }

    // Static nested Builder class
    public static class Builder {
        private String content;
        private String requestId;
        private String contentType;
        private String traceId;
        private String sessionId;
        private String assistantId;
        /**
         * Mirrors the message defaults: isFinish and status both start false unless set before
         * build.
         */
        private boolean isFinish = false;
        private boolean status;
        public Builder content(String content) {
            this.content = content;
            return this;
        }

        public Builder requestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder contentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder traceId(String traceId) {
            this.traceId = traceId;
            return this;
        }

        public Builder sessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public Builder assistantId(String assistantId) {
            this.assistantId = assistantId;
            return this;
        }

        public Builder isFinish(boolean isFinish) {
            this.isFinish = isFinish;
            return this;
        }

        public Builder status(boolean status) {
            this.status = status;
            return this;
        }

        public AgentMsg build() {
            // Rejects a blank contentType or one not listed by AgentContentType.getNames(),
            // throwing IllegalArgumentException before any object is created.
            if (StringUtils.isBlank(contentType) ||  !AgentContentType.getNames().contains(contentType)) {
                throw new IllegalArgumentException("contentType必传,请参考类 " + AgentContentType.class.getName());
            }
            // Copies each staged value field by field, so later builder calls do not alter a
            // message already built and one builder can yield several messages.
            AgentMsg messageContent = new AgentMsg();
            messageContent.content = this.content;
            messageContent.requestId = this.requestId;
            messageContent.contentType = this.contentType;
            messageContent.traceId = this.traceId;
            messageContent.sessionId = this.sessionId;
            messageContent.assistantId = this.assistantId;
            messageContent.isFinish = this.isFinish;
            messageContent.status = this.status;
            return messageContent;
        }
    }

    // Static method to get a new Builder instance
    public static Builder builder() {
        // Each call returns a fresh builder with all fields unset, so nothing carries over between
        // messages.
        return new Builder();
    }
}
