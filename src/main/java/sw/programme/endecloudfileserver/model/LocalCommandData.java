/*
 * Immutable record of one local command as returned by the native data manager. It holds a batch
 * id and a command name, which are echoed back in the response, a time in milliseconds, and a
 * checksum that LocalCommandService uses to skip repeats.
 */
package sw.programme.endecloudfileserver.model;

public class LocalCommandData {
    private final String batchId;
    private final String command;
    private final long timeMillis;
    private final String checksum;

    public LocalCommandData(String batchId, String command, long timeMillis, String checksum) {
        this.batchId = batchId;
        this.command = command;
        this.timeMillis = timeMillis;
        this.checksum = checksum;
    }

    public String getBatchId() {
        return batchId;
    }

    public String getCommand() {
        return command;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    public String getChecksum() {
        return checksum;
    }
}
