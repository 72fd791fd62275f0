/*
 * Statistics event of type POIC_LIB_START whose payload has no fields. The three-argument
 * constructor lets PoicEvent supply the timestamp and event id, and the other takes both
 * explicitly.
 */
package io.selrera.poiclib;

import com.google.gson.JsonObject;

import org.joda.time.DateTime;

final class LibStartEvent extends StatisticsEvent {
    LibStartEvent(EventSource source, LibInfo libInfo, StartEventData data) {
        super(EventType.POIC_LIB_START, source, libInfo, data);
    }
    LibStartEvent(EventSource source, LibInfo libInfo, StartEventData data, DateTime timestamp, String eventId) {
        super(EventType.POIC_LIB_START, source, libInfo, data, timestamp, eventId);
    }
    static final class StartEventData extends EventPayload {
        @Override
        final JsonObject toJson() {
            // Empty, so the "data" member of the envelope built by StatisticsEvent.toJson is {}.
            return new JsonObject();
        }
    }
}
