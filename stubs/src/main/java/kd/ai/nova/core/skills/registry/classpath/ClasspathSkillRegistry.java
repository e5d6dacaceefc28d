/*
 * Stand-in for the AI framework's classpath skill registry. Each subfolder of the classpath folder
 * that holds a SKILL.md is one skill, named after the folder and described by the first non-empty
 * line of that file. Only folders on the file system are read (not jars); a missing folder gives
 * no skills.
 */
package kd.ai.nova.core.skills.registry.classpath;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import kd.ai.nova.core.skills.SkillMetadata;
import kd.ai.nova.core.skills.registry.SkillRegistry;
import kd.ai.nova.exceptions.NovaException;

public class ClasspathSkillRegistry implements SkillRegistry {

    private static final String SKILL_FILE = "SKILL.md";
    private String classpathPath;

    /**
     * Reads the folder on each call, in every classpath root that has it, in folder-name order.
     */
    @Override
    public List<SkillMetadata> listAll() {
        List<SkillMetadata> skills = new ArrayList<>();
        try {
            for (URL url : Collections.list(ClasspathSkillRegistry.class.getClassLoader().getResources(classpathPath))) {
                if (!"file".equals(url.getProtocol())) {
                    continue;
                }
                List<Path> dirs;
                try (Stream<Path> children = Files.list(Paths.get(url.toURI()))) {
                    dirs = children.filter(p -> Files.isRegularFile(p.resolve(SKILL_FILE))).sorted().toList();
                }
                for (Path dir : dirs) {
                    String description = Files.readAllLines(dir.resolve(SKILL_FILE)).stream()
                            .map(String::trim).filter(s -> !s.isEmpty()).findFirst().orElse("");
                    skills.add(new SkillMetadata(dir.getFileName().toString(), description));
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new NovaException("Failed to list skills under " + classpathPath, e);
        }
        return skills;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String classpathPath;

        public Builder classpathPath(String classpathPath) {
            this.classpathPath = classpathPath;
            return this;
        }

        public ClasspathSkillRegistry build() {
            ClasspathSkillRegistry registry = new ClasspathSkillRegistry();
            registry.classpathPath = this.classpathPath;
            return registry;
        }
    }
}
