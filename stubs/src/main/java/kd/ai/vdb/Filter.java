/*
 * Stand-in for the vector database client's filter expression: an operator over a field and its
 * values, or over child expressions for and/or. Values compare by content, so whole trees can be
 * compared.
 */
package kd.ai.vdb;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class Filter {

    public enum Operator {
        EQUAL, GT, GTE, LT, LTE, IN, TEXT_MATCH, AND, OR
    }

    private final Operator operator;
    private final String field;
    private final List<Object> values;
    private final List<Filter> children;

    private Filter(Operator operator, String field, List<Object> values, List<Filter> children) {
        this.operator = operator;
        this.field = field;
        this.values = values;
        this.children = children;
    }

    private static Filter leaf(Operator operator, String field, Object... values) {
        return new Filter(operator, field, Collections.unmodifiableList(Arrays.asList(values.clone())), List.of());
    }

    public static Filter equal(String field, Object value) {
        return leaf(Operator.EQUAL, field, value);
    }

    public static Filter gt(String field, Object value) {
        return leaf(Operator.GT, field, value);
    }

    public static Filter gte(String field, Object value) {
        return leaf(Operator.GTE, field, value);
    }

    public static Filter lt(String field, Object value) {
        return leaf(Operator.LT, field, value);
    }

    public static Filter lte(String field, Object value) {
        return leaf(Operator.LTE, field, value);
    }

    public static Filter in(String field, Object... values) {
        return leaf(Operator.IN, field, values);
    }

    /**
     * Matches documents whose text in field contains value.
     */
    public static Filter textMatch(String field, String value) {
        return leaf(Operator.TEXT_MATCH, field, value);
    }

    public static Filter and(Filter left, Filter right) {
        return new Filter(Operator.AND, null, List.of(), List.of(left, right));
    }

    public static Filter or(Filter left, Filter right) {
        return new Filter(Operator.OR, null, List.of(), List.of(left, right));
    }

    public Operator getOperator() {
        return operator;
    }

    public String getField() {
        return field;
    }

    public List<Object> getValues() {
        return values;
    }

    public List<Filter> getChildren() {
        return children;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Filter)) {
            return false;
        }
        Filter f = (Filter) o;
        return operator == f.operator && Objects.equals(field, f.field) && values.equals(f.values)
                && children.equals(f.children);
    }

    @Override
    public int hashCode() {
        return Objects.hash(operator, field, values, children);
    }

    @Override
    public String toString() {
        return children.isEmpty() ? operator + "(" + field + ", " + values + ")" : operator + children.toString();
    }
}
