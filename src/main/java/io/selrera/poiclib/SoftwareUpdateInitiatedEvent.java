/*
 * Statistics event of type POIC_SOFTWARE_UPDATE_INITIATED. Its payload holds the device id, the
 * current version and the target version, and StatisticsEvent.toJson places it under "data". The
 * payload fields are final, and each may be null.
 */
package io.selrera.poiclib;

import com.google.gson.JsonObject;

import org.joda.time.DateTime;

final class SoftwareUpdateInitiatedEvent extends StatisticsEvent {
    SoftwareUpdateInitiatedEvent(EventSource source, LibInfo libInfo, SoftwareUpdateInitiatedData data) {
        super(EventType.POIC_SOFTWARE_UPDATE_INITIATED, source, libInfo, data);
    }
    SoftwareUpdateInitiatedEvent(EventSource source, LibInfo libInfo, SoftwareUpdateInitiatedData data, DateTime timestamp, String eventId) {
        super(EventType.POIC_SOFTWARE_UPDATE_INITIATED, source, libInfo, data, timestamp, eventId);
    }
    static final class SoftwareUpdateInitiatedData extends EventPayload {
        final String deviceId;
        final Integer currentVersion;
        final Integer updateVersion;
        SoftwareUpdateInitiatedData(String deviceId, Integer currentVersion, Integer updateVersion) {
            this.deviceId = deviceId;
            this.currentVersion = currentVersion;
            this.updateVersion = updateVersion;
        }
        @Override
        final JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("device_id", deviceId);
            // These keys are current_version and update_version, not the old_version and
            // new_version used by the completed and failed payloads.
            o.addProperty("current_version", currentVersion);
            o.addProperty("update_version", updateVersion);
            return o;
        }
    }
}
