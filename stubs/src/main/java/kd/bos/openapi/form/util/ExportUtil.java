/*
 * Stand-in for the host platform's export file naming.
 */
package kd.bos.openapi.form.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class ExportUtil {

    /**
     * Replaces the characters that file names may not hold with underscores.
     */
    public static String removeIllegalChar(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /**
     * The rows' entity display name and the current time, e.g. Agent_20260101120000.
     */
    public static String generateFileName(List<DynamicObject> rows) {
        String name = rows.get(0).getDataEntityType().getDisplayName().getLocaleValue();
        return removeIllegalChar(name + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
    }
}
