/*
 * Stand-in for the host platform's open API error codes.
 */
package kd.bos.openapi.common.constant;

public enum ApiErrorCode {
    Data_NotFound
}
