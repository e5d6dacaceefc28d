/*
 * Stand-in for the host platform's save service. A row whose id is not yet stored is inserted with
 * only its non-null values, so column defaults apply, and gets ID.genLongId() when it has no id;
 * a stored row is updated. A reference property stores the referred row's id; properties that are
 * not columns are left out.
 */
package kd.bos.servicehelper.operation;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;

public class SaveServiceHelper {

    private static final DBRoute ROUTE = DBRoute.of("sys");

    public static void update(DynamicObject... objects) {
        for (DynamicObject object : objects) {
            save(object.getDataEntityType(), object);
        }
    }

    /**
     * Stores the row in the table of the given entity type and returns its id.
     */
    static Object save(DynamicObjectType type, DynamicObject object) {
        List<String> columns = DB.getColumnNames(ROUTE, type.table);
        Object pk = object.getPkValue();
        boolean stored = pk != null && DB.query(ROUTE, "SELECT COUNT(*) FROM " + type.table + " WHERE fid = ?",
                new Object[]{pk}, rs -> rs.next() && rs.getInt(1) > 0);
        if (pk == null) {
            pk = ID.genLongId();
            object.set("id", pk);
        }
        List<String> names = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Map.Entry<String, Object> entry : object.getValues().entrySet()) {
            String column = DynamicObjectType.column(entry.getKey());
            if ("fid".equals(column) || !columns.contains(column) || (!stored && entry.getValue() == null)) {
                continue;
            }
            names.add(column);
            values.add(toColumnValue(entry.getValue()));
        }
        values.add(pk);
        if (stored) {
            if (!names.isEmpty()) {
                DB.execute(ROUTE, "UPDATE " + type.table + " SET " + names.stream().map(n -> n + " = ?")
                        .collect(Collectors.joining(", ")) + " WHERE fid = ?", values.toArray());
            }
        } else {
            names.add("fid");
            DB.execute(ROUTE, "INSERT INTO " + type.table + " (" + String.join(", ", names) + ") VALUES ("
                    + names.stream().map(n -> "?").collect(Collectors.joining(", ")) + ")", values.toArray());
        }
        return pk;
    }

    private static Object toColumnValue(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Date && !(value instanceof Timestamp)) {
            return new Timestamp(((Date) value).getTime());
        }
        return value;
    }
}
