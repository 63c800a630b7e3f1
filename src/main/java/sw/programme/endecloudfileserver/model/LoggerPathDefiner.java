/*
 * Gives logback its log directory: a logs folder under the local data path, or a relative logs
 * folder when that path is null or empty. It builds its own LocalAppData rather than using the
 * Spring bean.
 */
package sw.programme.endecloudfileserver.model;

import ch.qos.logback.core.PropertyDefinerBase;

import java.nio.file.Path;

public class LoggerPathDefiner extends PropertyDefinerBase {
    private static final String LOGS_DIR_NAME = "logs";

    private final LocalAppData localAppData = new LocalAppData();

    @Override
    public String getPropertyValue() {
        String value;
        Path localAppDataPath = localAppData.getPath();
        if (localAppDataPath == null || localAppDataPath.toString().isEmpty()) {
            value = LOGS_DIR_NAME;
        } else {
            // For example, a data path of D:\x gives D:\x/logs.
            value = String.format("%s/%s", localAppDataPath.toString(), LOGS_DIR_NAME);
        }
        return value;
    }
}
