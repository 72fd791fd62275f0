/*
 * The base for statistics events. Each one holds an event type, the app and device it came from, a
 * timestamp, a string id and a payload, all final once built. Subclasses fix the type, and both
 * the event and its payload turn themselves into Gson JSON objects. The short constructor fills in
 * the current time and a fresh random id. The long one keeps values the caller supplies, so a
 * known timestamp and id can be reused.
 */
package io.selrera.poiclib;

import com.google.gson.JsonObject;

import java.util.UUID;

import org.joda.time.DateTime;

abstract class PoicEvent {

    /**
     * The fields are assigned once in the constructor. Any null a caller passes is stored as is,
     * with no check.
     */
    final EventType type;
    final EventSource source;
    final DateTime timestamp;
    final String eventId;
    final EventPayload payload;

    PoicEvent(EventType type, EventSource source, EventPayload payload, DateTime timestamp, String eventId) {
        this.type = type;
        this.source = source;
        this.payload = payload;
        this.timestamp = timestamp;
        this.eventId = eventId;
    }

    PoicEvent(EventType type, EventSource source, EventPayload payload) {
        // DateTime.now() uses the default time zone. A random UUID string gives each new event its
        // own id, such as a 36-character hyphenated hex value.
        this(type, source, payload, DateTime.now(), UUID.randomUUID().toString());
    }

    /**
     * Each concrete event builds the full JSON form. The payload's own toJson supplies only the
     * payload part.
     */
    abstract JsonObject toJson();

    /**
     * Every event category. Each subclass in this package passes one fixed constant, for example
     * PoicButtonReadyEvent always passes POIC_BUTTON_READY.
     */
    enum EventType {
        ACTION_ERROR,
        ACTION_EXECUTED,
        ACTION_LOAD_ERROR,
        APP_START,
        SHOW_RATING_DIALOGUE,
        RATING_DIALOGUE_ACTION,
        BUTTON_CLICK,
        BUTTON_DISCOVERED,
        BUTTON_CONNECTED,
        BUTTON_READY,
        BUTTON_DISCONNECTED,
        BUTTON_CONNECTION_FAILED,
        BUTTON_LOAD_ERROR,
        FLIC_EXCEPTION,
        BOOT_COUNTER_UPDATED,
        PLUGIN_ERROR,
        PLUGIN_LOAD_ERROR,
        PROVIDER_ACTIVATED,
        PROVIDER_AUTHORIZED,
        PROVIDER_DISABLED,
        PROVIDER_ENABLED,
        PROVIDER_ERROR,
        PROVIDER_INACTIVATED,
        PROVIDER_LOAD_ERROR,
        PROVIDER_UNAUTHORIZED,
        USER_LOGIN,
        USER_LOGIN_ERROR,
        USER_LOGIN_FACEBOOK,
        USER_LOGIN_FACEBOOK_ERROR,
        USER_LOGOUT,
        USER_LOGOUT_ERROR,
        USER_RESET_PASSWORD,
        USER_RESET_PASSWORD_ERROR,
        USER_SIGNUP,
        USER_SIGNUP_ERROR,
        IOS_LOCATION_DIALOGUE_ALLOW,
        IOS_LOCATION_MANAGER_CHANGE_AUTHORIZATION_STATUS,
        VIRTUAL_BUTTON_CREATED,
        SHOW_BUTTON_GRABBER,
        BUTTON_GRABBED,
        SOFTWARE_UPDATE_INITIATED,
        SOFTWARE_UPDATE_COMPLETED,
        BATTERY_LOG_SAMPLE,
        POIC_LIB_START,
        POIC_BUTTON_CLICK,
        POIC_BUTTON_DISCOVERED,
        POIC_BUTTON_CONNECTED,
        POIC_BUTTON_READY,
        POIC_BUTTON_DISCONNECTED,
        POIC_BUTTON_CONNECTION_FAILED,
        POIC_BOOT_COUNTER_UPDATED,
        POIC_SOFTWARE_UPDATE_INITIATED,
        POIC_SOFTWARE_UPDATE_COMPLETED,
        POIC_SOFTWARE_UPDATE_FAILED,
        POIC_BATTERY_LOG_SAMPLE,
        POIC_BUTTON_CRASH_EVENT,
    }

    /**
     * Each payload subclass keeps its own final fields and maps them to a JsonObject with
     * snake_case keys.
     */
    abstract static class EventPayload {
        abstract JsonObject toJson();
    }

    /**
     * A fixed description of the app and device an event came from, with all four values stored as
     * given.
     */
    static final class EventSource {
        final String appId;
        final String appVersion;
        final String osVersion;
        final String deviceModel;

        EventSource(String appId, String appVersion, String osVersion, String deviceModel) {
            this.appId = appId;
            this.appVersion = appVersion;
            this.osVersion = osVersion;
            this.deviceModel = deviceModel;
        }
    }
}
