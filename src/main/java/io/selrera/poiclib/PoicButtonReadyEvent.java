/*
 * A ready statistics event whose type is always POIC_BUTTON_READY. Its payload holds just a device
 * id and revision, which become the JSON keys device_id and revision. The second constructor
 * passes an explicit timestamp and event id through to the superclass.
 */
package io.selrera.poiclib;

import com.google.gson.JsonObject;

import org.joda.time.DateTime;

final class PoicButtonReadyEvent extends StatisticsEvent {

    PoicButtonReadyEvent(PoicEvent.EventSource source, LibInfo libInfo, ReadyPayload payload) {
        super(PoicEvent.EventType.POIC_BUTTON_READY, source, libInfo, payload);
    }

    PoicButtonReadyEvent(PoicEvent.EventSource source, LibInfo libInfo, ReadyPayload payload, DateTime timestamp, String eventId) {
        super(PoicEvent.EventType.POIC_BUTTON_READY, source, libInfo, payload, timestamp, eventId);
    }

    static final class ReadyPayload extends PoicEvent.EventPayload {

        final String deviceId;
        final Integer revision;

        ReadyPayload(String deviceId, Integer revision) {
            this.deviceId = deviceId;
            this.revision = revision;
        }

        @Override
        final JsonObject toJson() {
            // Only these two keys are written, and a null revision appears as JSON null.
            JsonObject json = new JsonObject();
            json.addProperty("device_id", this.deviceId);
            json.addProperty("revision", this.revision);
            return json;
        }
    }
}
