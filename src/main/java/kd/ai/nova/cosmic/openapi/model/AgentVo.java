/*
 * One published agent as the open API returns it, created through a nested builder in the way
 * AgentMsg builds its messages.
 */
package kd.ai.nova.cosmic.openapi.model;

import java.util.List;

/**
 * Holds one agent's name, description, id, number, url and sample questions; the fields are set
 * only by Builder.build(), which copies each builder field into a new AgentVo, and are read
 * through the getters. A caller chains the builder setters in any order and then calls build();
 * any field left unset stays null.
 */
public class AgentVo {

    private String name;
    private String description;
    private String id;
    private String number;
    private String url;
    /**
     * The builder passes its list reference straight through, so later changes to the caller's
     * list show up in getQuestions().
     */
    private List<String> questions;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getUrl() {
        return url;
    }

    public List<String> getQuestions() {
        return questions;
    }

    // Static nested Builder class
    public static class Builder {
        private String name;
        private String description;
        private String id;
        private String number;
        private String url;
        private List<String> questions;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder number(String number) {
            this.number = number;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder questions(List<String> questions) {
            this.questions = questions;
            return this;
        }

        /**
         * Each call makes a new AgentVo from the builder's current fields, so one builder can
         * yield several objects, and they all share the same questions list.
         */
        public AgentVo build() {
            AgentVo agentVo = new AgentVo();
            agentVo.name = this.name;
            agentVo.description = this.description;
            agentVo.id = this.id;
            agentVo.number = this.number;
            agentVo.url = this.url;
            agentVo.questions = this.questions;
            return agentVo;
        }
    }

    // Static method to get a new Builder instance
    public static Builder builder() {
        // Every call returns a fresh builder with all of its fields null.
        return new Builder();
    }
}
