package sw.programme.endecloudfileserver.model;

/**
 * Response result that adds data to the status and message.
 */
public class ResponseDataResult extends ResponseResult {
    private final Object data;

    public ResponseDataResult(int status, String message, Object data) {
        super(status, message);
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
