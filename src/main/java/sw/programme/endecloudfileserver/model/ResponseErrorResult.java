/*
 * Response result that adds an error string to the status and message kept by ResponseResult.
 */
package sw.programme.endecloudfileserver.model;

public class ResponseErrorResult extends ResponseResult {
    private final String error;

    public ResponseErrorResult(int status, String message, String error) {
        super(status, message);
        this.error = error;
    }

    public String getError() {
        return error;
    }
}
