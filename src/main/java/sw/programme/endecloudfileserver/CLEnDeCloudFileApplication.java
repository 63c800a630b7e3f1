/*
 * Guards the startup of a Spring Boot file server and then launches it. main checks the platform
 * and requires a --server.address argument and a positive --server.port argument. It then takes an
 * exclusive lock on a file in the local app data folder, asks EnDeCloudFileDataManager whether
 * another instance is running, and writes the current PID to a read-only file. Only after all of
 * that does it call SpringApplication.run with the same arguments. A failure at any step is logged
 * and main returns without starting the server; the started context is kept in a static field for
 * getApplicationContext.
 */
package sw.programme.endecloudfileserver;

import static sw.programme.endecloudfileserver.GeneralDefine.LOCK_FILE_NAME;
import static sw.programme.endecloudfileserver.GeneralDefine.PID_FILE_NAME;

import java.io.File;
import java.io.FileWriter;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.system.ApplicationPid;
import org.springframework.context.ConfigurableApplicationContext;

import sw.programme.endecloudfileserver.manager.EnDeCloudFileDataManager;
import sw.programme.endecloudfileserver.model.LocalAppData;
import sw.programme.endecloudfileserver.model.ProcessCheckingResult;

@SpringBootApplication
public class CLEnDeCloudFileApplication {

    // Logger
    private static final Logger logger = LoggerFactory.getLogger(CLEnDeCloudFileApplication.class);
    /**
     * Set only after SpringApplication.run returns, so getApplicationContext yields null before
     * startup or when startup was aborted.
     */
    private static ConfigurableApplicationContext applicationContext;

    /**
     * Held in a static field so the channel stays open for the life of the process; closing it
     * would release the lock taken in main.
     */
    private static FileChannel lockFileChannel;

    // Getter
    public static ConfigurableApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public static void main(String[] args) {
        try {
            // Non-Windows hosts exit with status 0 before any file is touched.
            if (SystemUtils.IS_OS_WINDOWS == false) {
                logger.error("This application only supports Windows Platform presently");
                System.exit(0);
                return;
            }

            // LocalAppData
            LocalAppData localAppData = new LocalAppData();
            // The lock and PID files both live under this folder, so nothing can proceed without
            // it.
            if (localAppData.getPath() == null) {
                throw new Exception("Unable to get local app data");
            }

            Path endecloudLocalAppDataPath = localAppData.getPath();

            boolean invalidStart = false;
            if (args.length == 0) {
                invalidStart = true;
            }
            else {
                boolean hasServerAddrArgument = false;
                boolean hasServerPortArgument = false;
                for (String arg: args) {
                    // An argument counts only when splitting on "=" yields exactly two parts, so
                    // an argument with no value, or a value that itself contains "=", is ignored.
                    String[] argInfo = arg.split("=");
                    if (argInfo.length == 2) {
                        if (argInfo[0].equals("--server.address")) {
                            if (argInfo[1].isEmpty() == false) {
                                hasServerAddrArgument = true;
                            }
                        }
                        else if (argInfo[0].equals("--server.port")) {
                            // Stays -1 when the value is not an integer, so a non-numeric port
                            // fails the positive check below.
                            int port = -1;
                            try {
                                port = Integer.parseInt(argInfo[1]);
                            }
                            catch (Exception ignored) {}
                            if (port > 0) {
                                hasServerPortArgument = true;
                            }
                        }
                    }
                }
                if ((hasServerAddrArgument == false)
                        || (hasServerPortArgument == false)) {
                    invalidStart = true;
                }
            }

            if (invalidStart) {
                logger.info("Invalid start");
                System.exit(0);
                return;
            }

            // Check Lock File
            Path lockFilePath = Paths.get(endecloudLocalAppDataPath.toString(), LOCK_FILE_NAME);
            // CREATE makes the lock file on the first run; WRITE is needed because tryLock takes
            // an exclusive lock.
            lockFileChannel = FileChannel.open(lockFilePath,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE);
            // tryLock returns null without blocking when another process already holds the lock,
            // and that is treated as a second instance.
            FileLock lock = lockFileChannel.tryLock();
            if (lock == null) {
                throw new Exception("Application is running");
            }

            // Current Pid
            String currentPID = new ApplicationPid().toString();

            // Check File Service already running
            EnDeCloudFileDataManager enDeCloudFileDataManager = new EnDeCloudFileDataManager();
            // The result code picks the branch below: 0 continues, 1 inspects the reported PIDs,
            // and any other code aborts with the code in the message.
            ProcessCheckingResult processCheckingResult = enDeCloudFileDataManager.checkFileServiceProcess();
            if (processCheckingResult == null) {
                throw new Exception("Unable to check file service");
            }

            int resultCode = processCheckingResult.getCode();
            switch (resultCode) {
                case 0:
                    // Not running
                    break;
                case 1:
                {
                    // Already running
                    int[] runningPids = processCheckingResult.getPids();
                    if (runningPids == null) {
                        throw new Exception("Unable to get file service running pids");
                    }

                    boolean hasAnotherProcessRunning = false;
                    // Our own PID may appear in the list, so only a PID that differs from the
                    // current one counts; a list holding just this process, or an empty list, lets
                    // startup continue.
                    for (int pidInt: runningPids) {
                        if (String.valueOf(pidInt).equals(currentPID) == false) {
                            hasAnotherProcessRunning = true;
                            break;
                        }
                    }
                    if (hasAnotherProcessRunning) {
                        throw new Exception("Another file service is already running.");
                    }
                    break;
                }
                default:
                    throw new Exception("Unable to check file service (error: " + resultCode + ")");
            }

            // Write PID file
            File pidFile = new File(endecloudLocalAppDataPath.toString() + "/" + PID_FILE_NAME);
            // The file is created only when absent; an existing file from an earlier run is reused
            // and overwritten.
            if (pidFile.exists() == false) {
                if (pidFile.createNewFile() == false) {
                    throw new Exception("Unable to create pid file");
                }
            }

            // An earlier run leaves the file read-only, so write access must be restored before
            // FileWriter can open it.
            if (pidFile.setWritable(true) == false) {
                throw new Exception("Unable to set writable for pid file");
            }

            // FileWriter truncates the file, so it ends up holding only the current PID.
            try (FileWriter writer = new FileWriter(pidFile)) {
                writer.write(currentPID);
                writer.flush();
            }

            // Marking the file read-only again leaves it in the state the next startup expects to
            // undo.
            if (pidFile.setReadOnly() == false) {
                throw new Exception("Readonly attribute cannot be set for pid file");
            }

            // Run Application
            applicationContext = SpringApplication.run(CLEnDeCloudFileApplication.class, args);
        }
        catch (Exception e) {
            // Startup errors end here, including the lock and running-instance checks, and the
            // server is not started.
            logger.error(e.getMessage(), e);
        }
    }

}
