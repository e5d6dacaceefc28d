/*
 * Stand-in for the host platform's operation result: success, the ids saved, and the validation
 * errors with the first one as the message.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {

    private final List<Object> successPkIds = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public void addError(String message) {
        validateResult.getValidateErrors().add(new ValidateResult(new OperateErrorInfo(message)));
    }

    public boolean isSuccess() {
        return validateResult.getValidateErrors().isEmpty();
    }

    public String getMessage() {
        return isSuccess() ? "" : validateResult.getValidateErrors().get(0).getAllErrorInfo().get(0).getMessage();
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }
}
