package sw.programme.endecloudfileserver.manager;

import com.sun.jna.Platform;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

import sw.programme.endecloudfileserver.model.LocalAppData;
import sw.programme.endecloudfileserver.model.LocalCommandData;
import sw.programme.endecloudfileserver.model.ProcessCheckingResult;

@Component
public class EnDeCloudFileDataManager {
    private static final String LIB_NAME_X64 = "edcfdtm-x64";
    private static final String LIB_NAME_X86 = "edcfdtm-x86";

    private final Logger logger = LoggerFactory.getLogger(EnDeCloudFileDataManager.class);

    @Autowired
    @Qualifier("localAppData")
    private LocalAppData localAppData;

    static {
        // Picks the native library that matches the JVM bitness. If it cannot be found, loading
        // this class fails before any native method is called.
        String libName;
        if (Platform.is64Bit()) {
            libName = LIB_NAME_X64;
        } else {
            libName = LIB_NAME_X86;
        }
        System.loadLibrary(libName);
    }

    public native LocalCommandData getLocalCommandData();

    public native int setLocalCommandResponse(String batchId, String command, String status);

    public native ProcessCheckingResult checkFileServiceProcess();

    /**
     * Native setup with the data directory path; 0 means success.
     */
    private native int initialize(String path);

    /**
     * Runs once after injection. A non-zero result, or a null data path, is logged and then ends
     * the JVM with exit status 1. It halts rather than exits: System.exit would wait for Spring's
     * shutdown hook, which waits for this context refresh to end.
     */
    @PostConstruct
    private void initialize() {
        try {
            int result = initialize(localAppData.getPath().toString());
            if (result != 0) {
                throw new Exception(String.format("Fail to initialize (error: %d)", result));
            }
            logger.info("Data initialized successfully");
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            Runtime.getRuntime().halt(1);
        }
    }
}
