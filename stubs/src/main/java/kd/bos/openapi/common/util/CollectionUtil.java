/*
 * Stand-in for the host platform's open API collection helpers.
 */
package kd.bos.openapi.common.util;

public class CollectionUtil {

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
