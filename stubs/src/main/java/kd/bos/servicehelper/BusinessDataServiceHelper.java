/*
 * Stand-in for the host platform's entity data service: entity rows kept in the entity's table
 * (from its metadata). A select list may name properties that are not columns; they are left out,
 * and id is always read. Loaded rows have their reference properties resolved to DynamicObjects.
 */
package kd.bos.servicehelper;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    static final DBRoute ROUTE = DBRoute.of("sys");

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(DynamicObjectType.of(entityName));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject[] rows = load(entityName, null, new QFilter[]{new QFilter("id", "=", pk)});
        return rows.length > 0 ? rows[0] : null;
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] rows = load(entityName, selectProperties, filters);
        return rows.length > 0 ? rows[0] : null;
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObjectType type = DynamicObjectType.of(entityName);
        List<DynamicObject> rows = select(type, selectProperties, filters);
        for (DynamicObject row : rows) {
            type.refs.forEach((property, refEntity) -> {
                Object refId = row.get(property);
                boolean empty = refId == null || (refId instanceof Number && ((Number) refId).longValue() == 0);
                row.set(property, empty ? null : loadSingle(refId, refEntity));
            });
        }
        return rows.toArray(new DynamicObject[0]);
    }

    /**
     * Rows of the entity's table matching all filters, reference properties left as ids; a null
     * select list reads every column.
     */
    static DynamicObjectCollection select(DynamicObjectType type, String selectProperties, QFilter[] filters) {
        List<String> columns = DB.getColumnNames(ROUTE, type.table);
        if (selectProperties != null) {
            List<String> wanted = Arrays.stream(("id," + selectProperties).split(","))
                    .map(DynamicObjectType::column).distinct().collect(Collectors.toList());
            wanted.retainAll(columns);
            columns = wanted;
        }
        List<Object> params = new ArrayList<>();
        String where = filters == null || filters.length == 0 ? ""
                : " WHERE " + Arrays.stream(filters).map(f -> f.toSql(params)).collect(Collectors.joining(" AND "));
        String sql = "SELECT " + String.join(", ", columns) + " FROM " + type.table + where;
        return DB.query(ROUTE, sql, params.toArray(), rs -> {
            ResultSetMetaData md = rs.getMetaData();
            List<DynamicObject> rows = new ArrayList<>();
            while (rs.next()) {
                DynamicObject row = new DynamicObject(type);
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.set(DynamicObjectType.property(md.getColumnName(i).toLowerCase(Locale.ROOT)), rs.getObject(i));
                }
                rows.add(row);
            }
            return new DynamicObjectCollection(rows);
        });
    }
}
