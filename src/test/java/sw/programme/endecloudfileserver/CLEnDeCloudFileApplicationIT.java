/*
 * Runs the packaged jar once as a child process on a free loopback port, polls it until HTTP
 * answers, and then checks it both over HTTP and through the files in its data folder. The static
 * port, dataPath, serviceOutput and service are set once in startService and shared by every test,
 * so files one test writes under upload stay there for later tests. Extra short starts through run
 * check what startup prints for a busy port or bad arguments. Order(Integer.MAX_VALUE) is above
 * the default order that unannotated tests get, which places the shutdown test after all the
 * others.
 */
package sw.programme.endecloudfileserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the packaged service as the README does, as a child process with its own LOCALAPPDATA,
 * since main calls System.exit. The local command test shuts the service down, so it runs last.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CLEnDeCloudFileApplicationIT {
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @TempDir
    static Path localAppData;
    private static Path dataPath;
    private static Path serviceOutput;
    private static Process service;
    private static int port;

    @BeforeAll
    static void startService() throws Exception {
        // Port 0 makes the OS pick a free port; the socket is closed right away so that the child
        // can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The service keeps its data under LOCALAPPDATA, and the tests read its lock, pid, log and
        // command files from this folder.
        dataPath = localAppData.resolve(Paths.get("ExampleVendor", "EnDeCloud"));
        serviceOutput = Files.createTempFile(localAppData, "service", ".out");
        service = start(localAppData, serviceOutput, "--server.address=127.0.0.1", "--server.port=" + port);
        // Polls up to 120 times with a 500 ms pause, which is about 60 seconds, and stops early if
        // the child dies. ConnectException only means nothing is listening yet; any other
        // exception fails setup, and the first response of any status counts as started.
        for (int i = 0; i < 120 && service.isAlive(); i++) {
            try {
                get("/health/status");
                return;
            } catch (ConnectException e) {
                Thread.sleep(500);
            }
        }
        // Adds the child's captured output so that a failed start shows its reason.
        throw new AssertionError("Service did not start: " + Files.readString(serviceOutput));
    }

    @AfterAll
    static void stopService() {
        // After localCommandShutsDown the process has already exited, and destroyForcibly then has
        // no effect.
        service.destroyForcibly();
    }

    private static Process start(Path localAppData, Path output, String... args) throws Exception {
        // Uses the JVM that runs the tests. The os.name override makes code that reads that
        // property see Windows. The stub library folder and the jar path are resolved from the
        // working directory, so the jar must be packaged before this test runs.
        List<String> command = new ArrayList<>(List.of(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dos.name=Windows",
                "-Djava.library.path=" + Paths.get("stubs", "edcfdtm").toAbsolutePath(),
                "-jar", Paths.get("target", "endecloud-file-server.jar").toAbsolutePath().toString()));
        command.addAll(List.of(args));
        // Sends stderr and stdout to one file so that tests can search all output in one place,
        // and so a full pipe can never block the child.
        ProcessBuilder processBuilder = new ProcessBuilder(command)
                .redirectErrorStream(true)
                .redirectOutput(output.toFile());
        // Each start gets the LOCALAPPDATA it is given, so starts that share a folder share its
        // lock and pid files.
        processBuilder.environment().put("LOCALAPPDATA", localAppData.toString());
        return processBuilder.start();
    }

    /**
     * Runs a start that is expected to end by itself with status 0, and returns what it printed.
     */
    private static String run(Path localAppData, String... args) throws Exception {
        Path output = Files.createTempFile(localAppData, "run", ".out");
        Process process = start(localAppData, output, args);
        // waitFor returns false on timeout, and that fails here; exitValue would throw on a
        // running process, so the wait must come first.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
        return Files.readString(output);
    }

    /**
     * Builds a new GET request to the chosen port on each call. When nothing listens, send throws
     * the ConnectException that startService waits on.
     */
    private static HttpResponse<String> get(String path) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void startTakesLockWritesPidAndLogs(@TempDir Path otherLocalAppData) throws Exception {
        assertTrue(Files.readString(serviceOutput).contains("Data initialized successfully"));
        assertTrue(Files.exists(dataPath.resolve("edcf.lock")));
        Path pidPath = dataPath.resolve("edcf.pid");
        assertEquals(String.valueOf(service.pid()), Files.readString(pidPath));
        // The pid file must not be owner-writable. getPosixFilePermissions needs a POSIX file
        // system, so the test runs on one even though os.name is forced to Windows.
        assertFalse(Files.getPosixFilePermissions(pidPath).contains(PosixFilePermission.OWNER_WRITE));
        assertTrue(Files.readString(dataPath.resolve(Paths.get("logs", "edcf.log")))
                .contains("Started CLEnDeCloudFileApplication"));

        // Both calls reuse the running service's port. A second start with the same data folder
        // must report that the application is running, while one with another folder must report
        // another service. Both must exit with status 0.
        assertTrue(run(localAppData, "--server.address=127.0.0.1", "--server.port=" + port)
                .contains("Application is running"));
        assertTrue(run(otherLocalAppData, "--server.address=127.0.0.1", "--server.port=" + port)
                .contains("Another file service is already running."));
    }

    @Test
    void invalidStartExitsWithoutLock(@TempDir Path otherLocalAppData) throws Exception {
        // The cases are no arguments, an empty address, a non-numeric port and port 0. Each runs
        // in its own folder, apart from the shared service's folder.
        String[][] invalidArgs = {
                {},
                {"--server.address=", "--server.port=45327"},
                {"--server.address=127.0.0.1", "--server.port=abc"},
                {"--server.address=127.0.0.1", "--server.port=0"}
        };
        for (int i = 0; i < invalidArgs.length; i++) {
            Path appData = Files.createDirectory(otherLocalAppData.resolve(String.valueOf(i)));
            assertTrue(run(appData, invalidArgs[i]).contains("Invalid start"));
            Path data = appData.resolve(Paths.get("ExampleVendor", "EnDeCloud"));
            // A rejected start must leave no lock behind, yet it must still write its log.
            assertFalse(Files.exists(data.resolve("edcf.lock")));
            assertTrue(Files.readString(data.resolve(Paths.get("logs", "edcf.log"))).contains("Invalid start"));
        }
    }

    @Test
    void health() throws Exception {
        HttpResponse<String> response = get("/health/status");
        assertEquals(200, response.statusCode());
        assertEquals("{\"status\":200,\"message\":\"OK\"}", response.body());
    }

    @Test
    void serviceStatusCountsDownloadsInFlight() throws Exception {
        // The expected 0 shows that the status request itself does not raise wl.
        assertEquals("{\"status\":200,\"message\":\"OK\",\"data\":{\"wl\":0}}", get("/file/service/status").body());

        // A download larger than the socket buffers stays in flight while its body is unread.
        Path folder = Files.createDirectories(dataPath.resolve(Paths.get("upload", "1", "8", "1")));
        try (RandomAccessFile file = new RandomAccessFile(folder.resolve("large.bin").toFile(), "rw")) {
            // Sets the length to 256L << 20, which is 268,435,456 bytes, without writing any data,
            // so the file is far larger than what the socket buffers can hold.
            file.setLength(256L << 20);
        }
        // A raw socket lets the test stop reading after one byte; an HttpClient call would read
        // the whole body.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.getOutputStream().write("GET /v2/file/1/8/1?n=large.bin HTTP/1.1\r\nHost: localhost\r\n\r\n"
                    .getBytes(StandardCharsets.US_ASCII));
            // Waiting for the first response byte makes sure the download has started and is
            // counted before wl is read. The try block keeps the socket open until after that
            // check.
            assertTrue(socket.getInputStream().read() >= 0);
            assertEquals("{\"status\":200,\"message\":\"OK\",\"data\":{\"wl\":1}}",
                    get("/file/service/status").body());
        }
    }

    @Test
    void downloadByHashedAndRawName() throws Exception {
        Path folder = Files.createDirectories(dataPath.resolve(Paths.get("upload", "2", "7", "3")));
        // One file is stored under the SHA-256 hex of its requested name and one under its raw
        // name; the endpoint must serve both from the name given in n.
        Files.writeString(folder.resolve(DigestUtils.sha256Hex("photo.png")), "hashed");
        Files.writeString(folder.resolve("report.v2.pdf"), "raw");

        HttpResponse<String> hashed = get("/v2/file/2/7/3?n=photo.png");
        assertEquals("hashed", hashed.body());
        // The served name is rebuilt as IMAGE-file plus digits, keeping the extension after the
        // last dot, so report.v2.pdf gives .pdf.
        assertTrue(hashed.headers().firstValue("Content-Disposition").orElse("")
                .matches("attachment; filename=\"IMAGE-file-\\d+\\.png\""));
        HttpResponse<String> raw = get("/v2/file/2/7/3?n=report.v2.pdf");
        assertEquals("raw", raw.body());
        assertTrue(raw.headers().firstValue("Content-Disposition").orElse("")
                .matches("attachment; filename=\"IMAGE-file-\\d+\\.pdf\""));
    }

    @Test
    void downloadErrors() throws Exception {
        // x.pdf sits one level above the 1/7/3 folder, so ../x.pdf would reach a real file; the
        // 400 shows the name is rejected before any lookup.
        Files.createDirectories(dataPath.resolve(Paths.get("upload", "1", "7", "3")));
        Files.writeString(dataPath.resolve(Paths.get("upload", "1", "7", "x.pdf")), "outside");
        // Covers a name with no extension, zero or 9 as the first segment, and zero as the second
        // and third segments.
        for (String path : List.of("1/7/3?n=noextension", "0/7/3?n=a.pdf", "9/7/3?n=a.pdf", "1/0/3?n=a.pdf",
                "1/7/0?n=a.pdf", "1/7/3?n=../x.pdf")) {
            // The path is passed as the assertion message so that a failure names its case.
            assertEquals(400, get("/v2/file/" + path).statusCode(), path);
        }
        // A valid request for a file that does not exist gives 404, not 400.
        assertEquals(404, get("/v2/file/1/7/3?n=missing.pdf").statusCode());
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void localCommandShutsDown() throws Exception {
        // The first line of the command file is an id that is echoed back. RESTART must leave the
        // service running and write no response file within the 2 second wait.
        Files.writeString(dataPath.resolve("edcf.lcmd"), "b1\nRESTART\n");
        Thread.sleep(2000);
        assertTrue(service.isAlive());
        assertFalse(Files.exists(dataPath.resolve("edcf.lrsp")));

        Files.writeString(dataPath.resolve("edcf.lcmd"), "b2\nSHUTDOWN_FILE_SERVICE\n");
        assertTrue(service.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, service.exitValue());
        // The response file repeats the id and the command and then adds OK.
        assertEquals(List.of("b2", "SHUTDOWN_FILE_SERVICE", "OK"), Files.readAllLines(dataPath.resolve("edcf.lrsp")));
        assertTrue(Files.readString(serviceOutput).contains("Shutting down service..."));
    }
}
