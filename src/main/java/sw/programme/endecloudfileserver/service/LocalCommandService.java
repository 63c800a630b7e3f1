/*
 * Runs a background thread that watches the local data directory for the command file, reads each
 * command through the native data manager, answers it, and stops the application on a shutdown
 * command. For every matching create or modify event, the steps run in this order:
 * getLocalCommandData, then the checksum and name checks, then setLocalCommandResponse. The
 * shutdown starts only after that response succeeds. Only this single thread reads or writes
 * lastChecksum.
 */
package sw.programme.endecloudfileserver.service;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.SpringApplication;
import org.springframework.stereotype.Service;

import sw.programme.endecloudfileserver.CLEnDeCloudFileApplication;
import sw.programme.endecloudfileserver.manager.EnDeCloudFileDataManager;
import sw.programme.endecloudfileserver.model.LocalAppData;
import sw.programme.endecloudfileserver.model.LocalCommandData;
import sw.programme.endecloudfileserver.type.LocalCommand;
import sw.programme.endecloudfileserver.type.LocalCommandResponseStatus;

@Service
public class LocalCommandService implements Runnable {
    private static final String LOCAL_COMMAND_FILE_NAME = "edcf.lcmd";

    private final Logger logger = LoggerFactory.getLogger(LocalCommandService.class);

    @Autowired
    @Qualifier("localAppData")
    private LocalAppData localAppData;
    @Autowired
    private EnDeCloudFileDataManager enDeCloudFileDataManager;
    /**
     * Checksum of the last command that was accepted, so repeated events for the same file content
     * are skipped rather than answered twice.
     */
    private String lastChecksum = "";

    @PostConstruct
    private void initialize() {
        new Thread(this).start();
    }

    @Override
    public void run() {
        try {
            // If the data path is null, this throws before any watch is set up; the outer catch
            // logs it and the thread ends without watching.
            String targetDir = localAppData.getPath().toString();
            try (WatchService watchService = FileSystems.getDefault().newWatchService()) {
                Path path = Paths.get(targetDir);
                path.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);
                WatchKey watchKey;
                // take blocks until a key is signalled, so this loop is left only through an
                // exception or the shutdown return.
                while ((watchKey = watchService.take()) != null) {
                    for (WatchEvent<?> watchEvent : watchKey.pollEvents()) {
                        try {
                            Path filePath = (Path) watchEvent.context();
                            if (!filePath.endsWith(LOCAL_COMMAND_FILE_NAME)) {
                                continue;
                            }
                            LocalCommandData localCommandData = enDeCloudFileDataManager.getLocalCommandData();
                            if (localCommandData == null) {
                                continue;
                            }
                            // One write can raise several modify events. Comparing against the
                            // last accepted checksum drops the repeats, so two events that both
                            // read checksum X handle X only once.
                            if (localCommandData.getChecksum().equals(lastChecksum)) {
                                continue;
                            }
                            LocalCommand localCommand = LocalCommand.getByName(localCommandData.getCommand());
                            if (localCommand == LocalCommand.UNKNOWN) {
                                continue;
                            }
                            // The checksum is recorded before the response is written, so a
                            // command whose response fails is not retried for the same content.
                            lastChecksum = localCommandData.getChecksum();
                            String responseStatus = null;
                            if (localCommand == LocalCommand.SHUTDOWN_FILE_SERVICE) {
                                responseStatus = LocalCommandResponseStatus.OK.name();
                            }
                            // Only SHUTDOWN_FILE_SERVICE yields a status here; a command without
                            // one gets no response.
                            if (responseStatus == null) {
                                continue;
                            }
                            int result = enDeCloudFileDataManager.setLocalCommandResponse(
                                    localCommandData.getBatchId(),
                                    localCommandData.getCommand(),
                                    responseStatus
                            );
                            if (result != 0) {
                                logger.error(String.format("Unable to set local command response (command: %s)",
                                        localCommandData.getCommand()));
                                continue;
                            }
                            if (localCommand == LocalCommand.SHUTDOWN_FILE_SERVICE) {
                                logger.info("Shutting down service...");
                                // Shutdown starts only after the response has been stored, so OK
                                // is written before the service stops. SpringApplication.exit
                                // closes the context and returns the code from the supplied
                                // generator, which here is 0.
                                int exitCode = SpringApplication.exit(CLEnDeCloudFileApplication.getApplicationContext(),
                                        () -> 0);
                                System.exit(exitCode);
                                return;
                            }
                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                        }
                    }
                    // Without reset the key is not signalled again, and no further events for the
                    // directory would arrive.
                    watchKey.reset();
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }
}
