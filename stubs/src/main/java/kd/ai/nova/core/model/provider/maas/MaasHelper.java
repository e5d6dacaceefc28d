/*
 * Stand-in for the AI framework's model-package billing service, which hands out an auth token
 * only to paid products. It always answers unpaid (null): paidToken is never set by main code;
 * only a test may set it by reflection to make it answer paid.
 */
package kd.ai.nova.core.model.provider.maas;

import java.util.Map;

public final class MaasHelper {

    private static String paidToken;

    private MaasHelper() {
    }

    public static String getMaasAuthToken(String sourceCode, String productNo, String prodInstCode,
                                          String softwareCode, Map<String, String> extra) {
        return paidToken;
    }
}
