/*
 * Stand-in for the host platform's operation service. It knows the save operation: each row is
 * checked against its entity's unique properties, and only when all pass are the rows stored in
 * the table of the entity named by the call.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {

    private static final DBRoute ROUTE = DBRoute.of("sys");

    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] objects, OperateOption option) {
        OperationResult result = new OperationResult();
        if (!"save".equals(operationKey)) {
            result.addError("Operation " + operationKey + " is not supported.");
            return result;
        }
        DynamicObjectType type = DynamicObjectType.of(entityName);
        for (DynamicObject object : objects) {
            for (String property : type.unique) {
                Object value = object.get(property);
                Object pk = object.getPkValue();
                boolean taken = DB.query(ROUTE, "SELECT COUNT(*) FROM " + type.table + " WHERE "
                        + DynamicObjectType.column(property) + " = ? AND fid <> ?", new Object[]{value, pk == null ? 0L : pk},
                        rs -> rs.next() && rs.getInt(1) > 0);
                if (taken) {
                    result.addError("\"" + value + "\" of " + property + " already exists.");
                }
            }
        }
        if (result.isSuccess()) {
            for (DynamicObject object : objects) {
                result.getSuccessPkIds().add(SaveServiceHelper.save(type, object));
            }
        }
        return result;
    }
}
