/*
 * Stand-in for the host platform's filter list builder.
 */
package kd.bos.openapi.base.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class QFilterUtil {

    private final List<QFilter> filters = new ArrayList<>();

    public static QFilterUtil builder() {
        return new QFilterUtil();
    }

    public QFilterUtil put(String property, String cp, Object value) {
        filters.add(new QFilter(property, cp, value));
        return this;
    }

    public QFilter[] build() {
        return filters.toArray(new QFilter[0]);
    }
}
