/*
 * Stand-in for the AI framework's model-package header builder: turns the caller's source code,
 * scene and scene session into request headers for the model-package proxy.
 */
package kd.ai.nova.chat;

import java.util.LinkedHashMap;
import java.util.Map;

public class MaasModelBuilder {

    private String sourceCode;
    private String scene;
    private String sceneSessionId;

    public static MaasModelBuilder createBuilder() {
        return new MaasModelBuilder();
    }

    public MaasModelBuilder sourceCode(String sourceCode) {
        this.sourceCode = sourceCode;
        return this;
    }

    public MaasModelBuilder scene(String scene) {
        this.scene = scene;
        return this;
    }

    public MaasModelBuilder sceneSessionId(String sceneSessionId) {
        this.sceneSessionId = sceneSessionId;
        return this;
    }

    /**
     * One header per value that is set; null values are left out.
     */
    public Map<String, String> toHeaders() {
        Map<String, String> headers = new LinkedHashMap<>();
        if (sourceCode != null) {
            headers.put("X-Maas-Source-Code", sourceCode);
        }
        if (scene != null) {
            headers.put("X-Maas-Scene", scene);
        }
        if (sceneSessionId != null) {
            headers.put("X-Maas-Scene-Session-Id", sceneSessionId);
        }
        return headers;
    }
}
