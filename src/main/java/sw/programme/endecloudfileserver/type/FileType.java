/*
 * Maps integer ids to file kinds; valueOf(int) checks each constant in declaration order and
 * returns UNKNOWN for any unmatched id, so it never returns null.
 */
package sw.programme.endecloudfileserver.type;

public enum FileType {
    UNKNOWN(0),
    DOCUMENT(1),
    IMAGE(2);

    private final int id;

    FileType(int id) {
        this.id = id;
    }

    /**
     * Ids that no constant has give UNKNOWN.
     */
    public static FileType valueOf(int id) {
        for (FileType fileType : FileType.values()) {
            if (fileType.id == id) {
                return fileType;
            }
        }
        return UNKNOWN;
    }
}
