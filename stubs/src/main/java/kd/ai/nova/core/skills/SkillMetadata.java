/*
 * Stand-in for the AI framework's skill description: a skill's name and one-line description.
 */
package kd.ai.nova.core.skills;

public class SkillMetadata {

    private final String name;
    private final String description;

    public SkillMetadata(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return name + ": " + description;
    }
}
