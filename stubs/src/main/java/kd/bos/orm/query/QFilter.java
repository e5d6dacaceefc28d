/*
 * Stand-in for the host platform's query filter: one condition on a property, written as SQL on
 * the property's column with its value bound as a parameter. "in" takes an array or a collection.
 */
package kd.bos.orm.query;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /**
     * The condition as SQL; its values are added to params.
     */
    public String toSql(List<Object> params) {
        String column = DynamicObjectType.column(property);
        if (!"in".equalsIgnoreCase(cp.trim())) {
            params.add(value);
            return column + " " + cp + " ?";
        }
        List<?> values = value instanceof Collection ? List.copyOf((Collection<?>) value) : Arrays.asList((Object[]) value);
        if (values.isEmpty()) {
            return "1 = 0";
        }
        params.addAll(values);
        return column + " IN (" + values.stream().map(v -> "?").collect(Collectors.joining(", ")) + ")";
    }
}
