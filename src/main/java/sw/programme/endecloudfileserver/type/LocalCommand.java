/*
 * Names of commands read from the local command file; getByName maps any unmatched or null name to
 * UNKNOWN.
 */
package sw.programme.endecloudfileserver.type;

public enum LocalCommand {
    UNKNOWN,
    SHUTDOWN_FILE_SERVICE;

    public static LocalCommand getByName(String name) {
        for (LocalCommand localCommand : LocalCommand.values()) {
            if (localCommand.name().equals(name)) {
                return localCommand;
            }
        }
        return UNKNOWN;
    }
}
