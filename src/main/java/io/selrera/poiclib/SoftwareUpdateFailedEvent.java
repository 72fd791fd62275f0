/*
 * Statistics event of type POIC_SOFTWARE_UPDATE_FAILED. Its payload holds the device id, old and
 * new version, and a status value, all under "data" in the envelope built by
 * StatisticsEvent.toJson. Either constructor can be used, one with an explicit timestamp and id,
 * one without.
 */
package io.selrera.poiclib;

import com.google.gson.JsonObject;

import org.joda.time.DateTime;

final class SoftwareUpdateFailedEvent extends StatisticsEvent {
    SoftwareUpdateFailedEvent(EventSource source, LibInfo libInfo, SoftwareUpdateFailedData data) {
        super(EventType.POIC_SOFTWARE_UPDATE_FAILED, source, libInfo, data);
    }
    SoftwareUpdateFailedEvent(EventSource source, LibInfo libInfo, SoftwareUpdateFailedData data, DateTime timestamp, String eventId) {
        super(EventType.POIC_SOFTWARE_UPDATE_FAILED, source, libInfo, data, timestamp, eventId);
    }
    static final class SoftwareUpdateFailedData extends EventPayload {
        final String deviceId;
        final Integer oldVersion;
        final Integer newVersion;
        /**
         * Boxed Integer, like the versions, so it may be null; Gson then emits "status": null
         * rather than leaving the key out.
         */
        final Integer status;
        SoftwareUpdateFailedData(String deviceId, Integer oldVersion, Integer newVersion, Integer status) {
            this.deviceId = deviceId;
            this.oldVersion = oldVersion;
            this.newVersion = newVersion;
            this.status = status;
        }
        @Override
        final JsonObject toJson() {
            // Uses the same three keys as the completed-update payload, plus "status".
            JsonObject o = new JsonObject();
            o.addProperty("device_id", deviceId);
            o.addProperty("old_version", oldVersion);
            o.addProperty("new_version", newVersion);
            o.addProperty("status", status);
            return o;
        }
    }
}
