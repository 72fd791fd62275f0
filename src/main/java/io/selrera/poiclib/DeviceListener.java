package io.selrera.poiclib;

/**
 * A listener for a device, held weakly by ListenerRef.
 */
interface DeviceListener {
}
