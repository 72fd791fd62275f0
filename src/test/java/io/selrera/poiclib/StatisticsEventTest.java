/*
 * Checks the JSON that statistics events produce through toJson. Every event has a shared envelope
 * with the event type, creation time, id, meta version, platform and library info, plus a data
 * object whose keys depend on the event class. The first test fixes the time and id so it can
 * check every envelope value, while the second compares only type names and data key sets across
 * event classes.
 */
package io.selrera.poiclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.HashSet;

import org.joda.time.DateTime;
import org.junit.Test;

public class StatisticsEventTest {
    /**
     * The EventSource arguments reappear in order as the platform fields vendor, os, model and
     * manufacturer.
     */
    private static final PoicEvent.EventSource SOURCE = new PoicEvent.EventSource("app", "1.2", "15", "Pixel");
    private static final StatisticsEvent.LibInfo LIB = new StatisticsEvent.LibInfo("3.0");

    @Test
    public void eventJsonHasTheEnvelopeAndThePayload() {
        DateTime time = new DateTime(1700000000123L);
        // Passing an explicit DateTime and id makes created_at and uuid predictable, while the
        // other constructors used below take neither.
        JsonObject json = new PoicButtonReadyEvent(SOURCE, LIB, new PoicButtonReadyEvent.ReadyPayload("dev1", null), time, "id-1").toJson();

        assertEquals("POIC_BUTTON_READY", json.get("event_type").getAsString());
        // created_at is the DateTime as epoch milliseconds, here 1700000000123.
        assertEquals(1700000000123L, json.get("created_at").getAsLong());
        assertEquals("id-1", json.get("uuid").getAsString());
        assertEquals(5, json.getAsJsonObject("meta").get("version").getAsInt());
        JsonObject platform = json.getAsJsonObject("platform");
        assertEquals("app", platform.get("vendor").getAsString());
        assertEquals("1.2", platform.get("os").getAsString());
        assertEquals("15", platform.get("model").getAsString());
        assertEquals("Pixel", platform.get("manufacturer").getAsString());
        assertEquals("3.0", json.getAsJsonObject("lib").get("lib_version").getAsString());
        JsonObject data = json.getAsJsonObject("data");
        assertEquals("dev1", data.get("device_id").getAsString());
        // A null revision must still appear as a JSON null rather than being left out.
        assertTrue(data.has("revision") && data.get("revision").isJsonNull());
    }

    private static void assertDataKeys(StatisticsEvent event, String type, String... keys) {
        JsonObject json = event.toJson();
        assertEquals(type, json.get("event_type").getAsString());
        // Comparing key sets requires exactly these keys, with none extra or missing, in any
        // order.
        assertEquals(new HashSet<>(Arrays.asList(keys)), json.getAsJsonObject("data").keySet());
    }

    @Test
    public void eachEventWritesItsTypeAndPayloadKeys() {
        // No keys are listed, so the start event's data object must be empty.
        assertDataKeys(new LibStartEvent(SOURCE, LIB, new LibStartEvent.StartEventData()), "POIC_LIB_START");
        assertDataKeys(new PoicButtonCrashEvent(SOURCE, LIB, new PoicButtonCrashEvent.CrashEventPayload("d", 1, "x")),
                "POIC_BUTTON_CRASH_EVENT", "device_id", "revision", "dump");
        assertDataKeys(new PoicButtonDisconnectedEvent(SOURCE, LIB, new PoicButtonDisconnectedEvent.DisconnectedPayload("d", 1, 8)),
                "POIC_BUTTON_DISCONNECTED", "device_id", "revision", "status");
        assertDataKeys(new PoicButtonDiscoveredEvent(SOURCE, LIB, new PoicButtonDiscoveredEvent.DiscoveredPayload("d", 1, -60, false)),
                "POIC_BUTTON_DISCOVERED", "device_id", "revision", "rssi", "private_mode");
        assertDataKeys(new SoftwareUpdateCompletedEvent(SOURCE, LIB, new SoftwareUpdateCompletedEvent.SoftwareUpdateCompletedData("d", 1, 2)),
                "POIC_SOFTWARE_UPDATE_COMPLETED", "device_id", "old_version", "new_version");
        // The null status still has to show up as a key.
        assertDataKeys(new SoftwareUpdateFailedEvent(SOURCE, LIB, new SoftwareUpdateFailedEvent.SoftwareUpdateFailedData("d", 1, 2, null)),
                "POIC_SOFTWARE_UPDATE_FAILED", "device_id", "old_version", "new_version", "status");
        // Initiated events name their versions current_version and update_version instead of
        // old_version and new_version.
        assertDataKeys(new SoftwareUpdateInitiatedEvent(SOURCE, LIB, new SoftwareUpdateInitiatedEvent.SoftwareUpdateInitiatedData("d", 1, 2)),
                "POIC_SOFTWARE_UPDATE_INITIATED", "device_id", "current_version", "update_version");
    }
}
