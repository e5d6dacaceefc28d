/*
 * Stand-in for the AI framework's skill registry: lists the skills it knows.
 */
package kd.ai.nova.core.skills.registry;

import java.util.List;

import kd.ai.nova.core.skills.SkillMetadata;

public interface SkillRegistry {

    List<SkillMetadata> listAll();
}
