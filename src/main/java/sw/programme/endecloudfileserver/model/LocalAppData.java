/*
 * Finds the per-user local application data directory on Windows, creates a fixed two-level data
 * subdirectory under it, and exposes that through getPath. Every failure, including a non-Windows
 * system, is swallowed by the empty catch and leaves the path null, so callers must handle a null
 * result.
 */
package sw.programme.endecloudfileserver.model;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang3.SystemUtils;

public class LocalAppData {
    private Path path;

    public LocalAppData() {
        try {
            // On other systems this throw lands in the empty catch, so getPath returns null.
            if (!SystemUtils.IS_OS_WINDOWS) {
                throw new Exception("OS is not windows");
            }
            Path localAppDataPath;
            String localAppData = System.getenv("LOCALAPPDATA");
            if (localAppData != null) {
                localAppDataPath = Paths.get(localAppData);
            } else {
                // Without the LOCALAPPDATA variable, the directory is rebuilt from the user home,
                // trying AppData\Local first.
                String userHome = System.getProperty("user.home");
                if (userHome == null) {
                    throw new RuntimeException("Unable to get user home dir");
                }
                Path userHomePath = Paths.get(userHome);
                if (!Files.isDirectory(userHomePath)) {
                    throw new RuntimeException("Unable to get user home dir");
                }
                localAppDataPath = userHomePath.resolve(Paths.get("AppData", "Local"));
                if (!Files.isDirectory(localAppDataPath)) {
                    // This fallback is taken when AppData\Local is missing, and it is checked for
                    // existence once more below.
                    localAppDataPath = userHomePath.resolve(Paths.get("Local Settings", "Application Data"));
                }
            }
            if (!Files.isDirectory(localAppDataPath)) {
                throw new RuntimeException("Unable to get local app data dir");
            }
            // path is assigned only after the directories exist, so it stays null when
            // createDirectories fails.
            Path dataPath = Paths.get(localAppDataPath.toString(), "ExampleVendor", "EnDeCloud");
            // createDirectories also creates any missing parent, so both levels appear in one
            // call.
            if (!Files.exists(dataPath)) {
                Files.createDirectories(dataPath);
            }
            path = dataPath;
        } catch (Exception ignore) {
        }
    }

    public Path getPath() {
        return path;
    }
}
