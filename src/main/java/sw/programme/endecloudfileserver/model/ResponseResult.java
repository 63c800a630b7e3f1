package sw.programme.endecloudfileserver.model;

/**
 * Response body with the HTTP status code and its name, e.g. 200 and "OK".
 */
public class ResponseResult {
    private final int status;
    private final String message;

    public ResponseResult(int status, String message) {
        this.status = status;
        this.message = message;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
