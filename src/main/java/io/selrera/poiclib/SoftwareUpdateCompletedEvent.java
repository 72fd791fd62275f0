/*
 * Statistics event of type POIC_SOFTWARE_UPDATE_COMPLETED. Its payload records a device id with
 * its old and new version, and StatisticsEvent.toJson places that payload under "data". The
 * shorter constructor leaves the timestamp and id to PoicEvent.
 */
package io.selrera.poiclib;

import com.google.gson.JsonObject;

import org.joda.time.DateTime;

final class SoftwareUpdateCompletedEvent extends StatisticsEvent {
    SoftwareUpdateCompletedEvent(EventSource source, LibInfo libInfo, SoftwareUpdateCompletedData data) {
        super(EventType.POIC_SOFTWARE_UPDATE_COMPLETED, source, libInfo, data);
    }
    SoftwareUpdateCompletedEvent(EventSource source, LibInfo libInfo, SoftwareUpdateCompletedData data, DateTime timestamp, String eventId) {
        super(EventType.POIC_SOFTWARE_UPDATE_COMPLETED, source, libInfo, data, timestamp, eventId);
    }
    static final class SoftwareUpdateCompletedData extends EventPayload {
        /**
         * The fields are boxed and final, so each value may be null and is fixed once the event is
         * built.
         */
        final String deviceId;
        final Integer oldVersion;
        final Integer newVersion;
        SoftwareUpdateCompletedData(String deviceId, Integer oldVersion, Integer newVersion) {
            this.deviceId = deviceId;
            this.oldVersion = oldVersion;
            this.newVersion = newVersion;
        }
        @Override
        final JsonObject toJson() {
            JsonObject o = new JsonObject();
            // Gson writes a null argument as JSON null, so all three keys always appear in the
            // output.
            o.addProperty("device_id", deviceId);
            o.addProperty("old_version", oldVersion);
            o.addProperty("new_version", newVersion);
            return o;
        }
    }
}
