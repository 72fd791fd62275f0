/*
 * A disconnect statistics event whose type is always POIC_BUTTON_DISCONNECTED. Its payload carries
 * the device id, revision and an integer status, and turns them into a snake_case JSON object. One
 * constructor lets the superclass supply the timestamp and id. The other accepts both from the
 * caller.
 */
package io.selrera.poiclib;

import com.google.gson.JsonObject;

import org.joda.time.DateTime;

final class PoicButtonDisconnectedEvent extends StatisticsEvent {

    PoicButtonDisconnectedEvent(PoicEvent.EventSource source, LibInfo libInfo, DisconnectedPayload payload) {
        super(PoicEvent.EventType.POIC_BUTTON_DISCONNECTED, source, libInfo, payload);
    }

    PoicButtonDisconnectedEvent(PoicEvent.EventSource source, LibInfo libInfo, DisconnectedPayload payload, DateTime timestamp, String eventId) {
        super(PoicEvent.EventType.POIC_BUTTON_DISCONNECTED, source, libInfo, payload, timestamp, eventId);
    }

    static final class DisconnectedPayload extends PoicEvent.EventPayload {
        final String deviceId;
        final Integer revision;
        final Integer status;

        DisconnectedPayload(String deviceId, Integer revision, Integer status) {
            this.deviceId = deviceId;
            this.revision = revision;
            this.status = status;
        }

        @Override
        final JsonObject toJson() {
            // A null status or revision comes out as a JSON null under its key, not as a missing
            // key.
            JsonObject json = new JsonObject();
            json.addProperty("device_id", this.deviceId);
            json.addProperty("revision", this.revision);
            json.addProperty("status", this.status);
            return json;
        }
    }
}
