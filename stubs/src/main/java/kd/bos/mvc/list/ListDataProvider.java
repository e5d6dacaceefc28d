/*
 * Stand-in for the host platform's list data provider: one page of the rows of the list's entity,
 * reference properties left as ids.
 */
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {

    private String entityId;

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public DynamicObjectCollection getData(int startIndex, int endIndex) {
        DynamicObjectCollection rows = QueryServiceHelper.query(entityId, null, null);
        return new DynamicObjectCollection(rows.subList(Math.min(startIndex, rows.size()), Math.min(endIndex, rows.size())));
    }
}
