/*
 * JSON body of an agent chat request: the user's content and a free-form extend map.
 */
package kd.ai.nova.cosmic.sse.model;

import java.util.Map;

public class ChatParams {

    private String content;
    private Map<String, Object> extend;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Map<String, Object> getExtend() {
        return extend;
    }

    public void setExtend(Map<String, Object> extend) {
        this.extend = extend;
    }
}
