/*
 * Shared response builders for the REST controllers. Each one wraps an HTTP status in a body that
 * carries its numeric value and name, for example 200 and "OK".
 */
package sw.programme.endecloudfileserver.controller;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

import sw.programme.endecloudfileserver.model.ResponseDataResult;
import sw.programme.endecloudfileserver.model.ResponseErrorResult;
import sw.programme.endecloudfileserver.model.ResponseResult;

public abstract class BaseRestController {

    protected ResponseEntity<ResponseResult> getResponse(HttpStatus httpStatus) {
        return getResponse(httpStatus, null);
    }

    /**
     * A non-null data object selects ResponseDataResult, which adds the data to the body;
     * otherwise the plain ResponseResult with only the code and name is sent.
     */
    protected ResponseEntity<ResponseResult> getResponse(HttpStatus httpStatus, Object data) {
        if (data != null) {
            return ResponseEntity.status(httpStatus).body(new ResponseDataResult(httpStatus.value(),
                    httpStatus.name(),
                    data));
        }
        else {
            return ResponseEntity.status(httpStatus).body(new ResponseResult(httpStatus.value(),
                    httpStatus.name()));
        }
    }

    /**
     * Same code and name, plus the error text.
     */
    protected ResponseEntity<ResponseResult> getErrorResponse(HttpStatus httpStatus, String error) {
        return ResponseEntity.status(httpStatus).body(new ResponseErrorResult(httpStatus.value(),
                httpStatus.name(),
                error));
    }

}
