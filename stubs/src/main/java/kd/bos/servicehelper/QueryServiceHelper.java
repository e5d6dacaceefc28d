/*
 * Stand-in for the host platform's query service: flat rows of an entity, reference properties
 * left as ids.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.select(DynamicObjectType.of(entityName), selectFields, filters);
    }
}
