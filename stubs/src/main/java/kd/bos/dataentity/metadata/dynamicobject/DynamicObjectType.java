/*
 * Stand-in for the host platform's entity and form metadata, read from metadata/<id>.json on the
 * classpath: the display name, the table, which properties refer to other entities, the form and
 * list plugins, the controls with their types, the toolbar items that run an operation of the same
 * name, and the properties whose values must be unique. Property x is column fx; id is fid.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.LocaleString;

public class DynamicObjectType {

    private static final Map<String, DynamicObjectType> CACHE = new ConcurrentHashMap<>();
    private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public String id;
    public String name;
    public String table;
    public Map<String, String> refs = new HashMap<>();
    public List<String> plugins = new ArrayList<>();
    public List<String> listPlugins = new ArrayList<>();
    public Map<String, String> controls = new HashMap<>();
    public List<String> operations = new ArrayList<>();
    public List<String> unique = new ArrayList<>();

    public static DynamicObjectType of(String id) {
        return CACHE.computeIfAbsent(id, key -> {
            try (InputStream in = DynamicObjectType.class.getResourceAsStream("/metadata/" + key + ".json")) {
                if (in == null) {
                    throw new IllegalArgumentException("No metadata for " + key);
                }
                DynamicObjectType type = MAPPER.readValue(in, DynamicObjectType.class);
                type.id = key;
                return type;
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public String getName() {
        return id;
    }

    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    public static String column(String property) {
        return "f" + property.trim().toLowerCase();
    }

    public static String property(String column) {
        return "fid".equals(column) ? "id" : column.substring(1);
    }
}
