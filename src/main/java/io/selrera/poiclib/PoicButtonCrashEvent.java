/*
 * A crash statistics event whose type is always POIC_BUTTON_CRASH_EVENT, with a payload holding a
 * device id, revision number and dump text. The first constructor leaves the timestamp and event
 * id to the superclass. The second takes them explicitly.
 */
package io.selrera.poiclib;

import com.google.gson.JsonObject;

import org.joda.time.DateTime;

final class PoicButtonCrashEvent extends StatisticsEvent {

    PoicButtonCrashEvent(PoicEvent.EventSource source, LibInfo libInfo, CrashEventPayload payload) {
        super(PoicEvent.EventType.POIC_BUTTON_CRASH_EVENT, source, libInfo, payload);
    }

    PoicButtonCrashEvent(PoicEvent.EventSource source, LibInfo libInfo, CrashEventPayload payload, DateTime timestamp, String eventId) {
        super(PoicEvent.EventType.POIC_BUTTON_CRASH_EVENT, source, libInfo, payload, timestamp, eventId);
    }

    static final class CrashEventPayload extends PoicEvent.EventPayload {

        final String deviceId;
        final Integer revision;
        final String dump;

        CrashEventPayload(String deviceId, Integer revision, String dump) {
            this.deviceId = deviceId;
            this.revision = revision;
            this.dump = dump;
        }

        @Override
        final JsonObject toJson() {
            // Gson's addProperty writes a null field as JSON null rather than dropping the key, so
            // every payload produces all three keys.
            JsonObject json = new JsonObject();
            json.addProperty("device_id", this.deviceId);
            json.addProperty("revision", this.revision);
            json.addProperty("dump", this.dump);
            return json;
        }
    }
}
