package sw.programme.endecloudfileserver.model;

/**
 * Returned by EnDeCloudFileDataManager.checkFileServiceProcess. Code 0 means no file service
 * runs, 1 means pids holds the running ones, and any other code is a failed check.
 */
public class ProcessCheckingResult {
    private final int code;
    private final int[] pids;

    public ProcessCheckingResult(int code, int[] pids) {
        this.code = code;
        this.pids = pids;
    }

    public int getCode() {
        return code;
    }

    public int[] getPids() {
        return pids;
    }
}
