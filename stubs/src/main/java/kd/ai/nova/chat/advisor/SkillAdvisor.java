/*
 * Stand-in for the AI framework's skill advisor. It is inert: the stand-in ChatClient does not run
 * advisors, so the skill registry given to the builder is not consulted.
 */
package kd.ai.nova.chat.advisor;

import kd.ai.nova.chat.advisor.api.Advisor;
import kd.ai.nova.core.skills.registry.SkillRegistry;

public class SkillAdvisor implements Advisor {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        public Builder skillRegistry(SkillRegistry skillRegistry) {
            return this;
        }

        public SkillAdvisor build() {
            return new SkillAdvisor();
        }
    }
}
