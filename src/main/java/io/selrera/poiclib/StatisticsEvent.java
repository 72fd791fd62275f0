/*
 * PoicEvent that also carries the library version and builds the fixed JSON envelope sent as
 * statistics. That envelope holds the type name, creation time, uuid, meta version 5, platform
 * fields read from the source, the library version, and the payload's own JSON under "data".
 */
package io.selrera.poiclib;

import com.google.gson.JsonObject;

import org.joda.time.DateTime;

class StatisticsEvent extends PoicEvent {
    StatisticsEvent(EventType type, EventSource source, LibInfo libInfo, EventPayload data) {
        super(type, source, data);
        this.libInfo = libInfo;
    }
    StatisticsEvent(EventType type, EventSource source, LibInfo libInfo, EventPayload data, DateTime timestamp, String eventId) {
        super(type, source, data, timestamp, eventId);
        this.libInfo = libInfo;
    }
    final LibInfo libInfo;
    @Override
    final JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("event_type", type.toString());
        // Milliseconds since the epoch taken from the Joda DateTime.
        o.addProperty("created_at", timestamp.getMillis());
        o.addProperty("uuid", eventId);
        {
            JsonObject meta = new JsonObject();
            // The same constant for every event type.
            meta.addProperty("version", 5);
            o.add("meta", meta);
        }
        {
            // The four values are copied from the EventSource fields as they are written here.
            JsonObject platform = new JsonObject();
            platform.addProperty("vendor", source.appId);
            platform.addProperty("os", source.appVersion);
            platform.addProperty("model", source.osVersion);
            platform.addProperty("manufacturer", source.deviceModel);
            o.add("platform", platform);
        }
        {
            JsonObject lib = new JsonObject();
            lib.addProperty("lib_version", libInfo.version);
            o.add("lib", lib);
        }
        // Delegates to the subclass payload, e.g. an empty object for LibStartEvent or three keys
        // for SoftwareUpdateCompletedEvent.
        o.add("data", payload.toJson());
        return o;
    }
    /**
     * Immutable holder of the library version string.
     */
    static final class LibInfo {
        LibInfo(String version) {
            this.version = version;
        }
        final String version;
    }
}
