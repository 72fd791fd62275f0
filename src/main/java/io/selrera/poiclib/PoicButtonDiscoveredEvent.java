/*
 * A discovery statistics event whose type is always POIC_BUTTON_DISCOVERED. Its payload records
 * the device id, revision, signal strength and a private mode flag, and toJson writes them under
 * snake_case keys. The two constructors differ only in whether the caller supplies the timestamp
 * and event id.
 */
package io.selrera.poiclib;

import com.google.gson.JsonObject;

import org.joda.time.DateTime;

final class PoicButtonDiscoveredEvent extends StatisticsEvent {

    PoicButtonDiscoveredEvent(PoicEvent.EventSource source, LibInfo libInfo, DiscoveredPayload payload) {
        super(PoicEvent.EventType.POIC_BUTTON_DISCOVERED, source, libInfo, payload);
    }

    PoicButtonDiscoveredEvent(PoicEvent.EventSource source, LibInfo libInfo, DiscoveredPayload payload, DateTime timestamp, String eventId) {
        super(PoicEvent.EventType.POIC_BUTTON_DISCOVERED, source, libInfo, payload, timestamp, eventId);
    }

    static final class DiscoveredPayload extends PoicEvent.EventPayload {

        final String deviceId;
        final Integer revision;
        final Integer rssi;
        final Boolean privateMode;

        DiscoveredPayload(String deviceId, Integer revision, Integer rssi, Boolean privateMode) {
            this.deviceId = deviceId;
            this.revision = revision;
            this.rssi = rssi;
            this.privateMode = privateMode;
        }

        @Override
        final JsonObject toJson() {
            // Boxed fields may be null, and Gson then writes JSON null. For example, a null
            // privateMode gives "private_mode": null.
            JsonObject json = new JsonObject();
            json.addProperty("device_id", this.deviceId);
            json.addProperty("revision", this.revision);
            json.addProperty("rssi", this.rssi);
            json.addProperty("private_mode", this.privateMode);
            return json;
        }
    }
}
