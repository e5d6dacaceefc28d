/*
 * Stand-in for the host platform's licence server. No licence is held here, so it always refuses:
 * the product information is empty.
 */
package kd.bos.servicehelper.license;

import java.util.HashMap;
import java.util.Map;

public class LicenseServiceHelper {

    public static Map<String, String> getProductInfo() {
        return new HashMap<>();
    }
}
