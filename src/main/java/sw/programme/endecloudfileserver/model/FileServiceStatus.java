/*
 * Immutable holder for one water-level value, which Jackson writes under the JSON key wl.
 */
package sw.programme.endecloudfileserver.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class FileServiceStatus {
    @JsonProperty("wl")
    private final int waterLevel;

    public FileServiceStatus(int waterLevel) {
        this.waterLevel = waterLevel;
    }

    public int getWaterLevel() {
        return waterLevel;
    }
}
