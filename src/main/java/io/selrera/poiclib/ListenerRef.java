/*
 * Holds a DeviceListener only weakly, so this holder does not keep the listener alive; get() may
 * return null once the listener has been collected.
 */
package io.selrera.poiclib;

import java.lang.ref.WeakReference;

final class ListenerRef {
    public ListenerRef(DeviceListener listener) {
        listenerRef = new WeakReference<>(listener);
    }
    final WeakReference<DeviceListener> listenerRef;
}
