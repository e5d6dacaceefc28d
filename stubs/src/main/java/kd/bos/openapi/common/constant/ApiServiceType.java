/*
 * Stand-in for the host platform's open API service types.
 */
package kd.bos.openapi.common.constant;

public enum ApiServiceType {
    CUSTOM("4");

    private final String operation;

    ApiServiceType(String operation) {
        this.operation = operation;
    }

    public String getOperation() {
        return operation;
    }
}
