/*
 * Stand-in for the AI framework's model settings: where the model is served, how to sign in, extra
 * headers, sampling values and free-form metadata. Built through the nested Builder.
 */
package kd.ai.nova.chat;

import java.util.LinkedHashMap;
import java.util.Map;

public class ModelOptions {

    private String model;
    private String baseUrl;
    private String apiKey;
    private Map<String, String> customHeaders;
    private Double temperature;
    private Double topP;
    private Integer maxTokens;
    private Double presencePenalty;
    private Double frequencyPenalty;
    private Map<String, String> metadata;

    public String getModel() {
        return model;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getApiKey() {
        return apiKey;
    }

    /**
     * Never null; empty when no header was set.
     */
    public Map<String, String> getCustomHeaders() {
        return customHeaders;
    }

    public Double getTemperature() {
        return temperature;
    }

    public Double getTopP() {
        return topP;
    }

    public Integer getMaxTokens() {
        return maxTokens;
    }

    public Double getPresencePenalty() {
        return presencePenalty;
    }

    public Double getFrequencyPenalty() {
        return frequencyPenalty;
    }

    /**
     * Never null; empty when no metadata was set.
     */
    public Map<String, String> getMetadata() {
        return metadata;
    }

    public static class Builder {
        private String model;
        private String baseUrl;
        private String apiKey;
        private final Map<String, String> customHeaders = new LinkedHashMap<>();
        private Double temperature;
        private Double topP;
        private Integer maxTokens;
        private Double presencePenalty;
        private Double frequencyPenalty;
        private final Map<String, String> metadata = new LinkedHashMap<>();

        public Builder model(String model) {
            this.model = model;
            return this;
        }

        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder apiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        /**
         * Adds all given headers; a later call wins for a header name already set.
         */
        public Builder setCustomHeaders(Map<String, String> customHeaders) {
            this.customHeaders.putAll(customHeaders);
            return this;
        }

        public Builder temperature(Double temperature) {
            this.temperature = temperature;
            return this;
        }

        public Builder topP(Double topP) {
            this.topP = topP;
            return this;
        }

        public Builder maxTokens(Integer maxTokens) {
            this.maxTokens = maxTokens;
            return this;
        }

        public Builder presencePenalty(Double presencePenalty) {
            this.presencePenalty = presencePenalty;
            return this;
        }

        public Builder frequencyPenalty(Double frequencyPenalty) {
            this.frequencyPenalty = frequencyPenalty;
            return this;
        }

        public Builder setMetadata(String key, String value) {
            this.metadata.put(key, value);
            return this;
        }

        public ModelOptions build() {
            // The maps are copied, so later builder calls do not change options already built.
            ModelOptions options = new ModelOptions();
            options.model = this.model;
            options.baseUrl = this.baseUrl;
            options.apiKey = this.apiKey;
            options.customHeaders = new LinkedHashMap<>(this.customHeaders);
            options.temperature = this.temperature;
            options.topP = this.topP;
            options.maxTokens = this.maxTokens;
            options.presencePenalty = this.presencePenalty;
            options.frequencyPenalty = this.frequencyPenalty;
            options.metadata = new LinkedHashMap<>(this.metadata);
            return options;
        }
    }

    public static Builder builder() {
        return new Builder();
    }
}
