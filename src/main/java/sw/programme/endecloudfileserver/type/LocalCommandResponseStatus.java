/*
 * Response statuses, written by name; LocalCommandService writes OK.
 */
package sw.programme.endecloudfileserver.type;

public enum LocalCommandResponseStatus {
    OK,
    SYSTEM_ERROR
}
