/*
 * Shared constants: the fallback server port, the upload folder name, and the lock and PID file
 * names kept under local app data.
 */
package sw.programme.endecloudfileserver;

public class GeneralDefine {

    public static final int DEFAULT_SERVER_PORT = 45327;

    // Directory
    public static final String UPLOAD_DIR = "upload";

    // Files
    public static final String LOCK_FILE_NAME = "edcf.lock";
    public static final String PID_FILE_NAME = "edcf.pid";

    private GeneralDefine() {}

}
