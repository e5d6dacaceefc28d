/*
 * Stand-in for the host platform's open API exception: an error code and a message.
 */
package kd.bos.openapi.common.exception;

import kd.bos.openapi.common.constant.ApiErrorCode;

public class OpenApiException extends RuntimeException {

    public OpenApiException(ApiErrorCode errorCode, String message) {
        super(errorCode + ": " + message);
    }
}
