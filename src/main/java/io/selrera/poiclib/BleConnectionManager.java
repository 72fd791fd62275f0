/*
 * Manages Bluetooth LE scanning and GATT connections for devices that are kept by address, and
 * restores those connections when the adapter state changes. A caller gets a BleDevice from
 * getDevice or from a scan result, binds a DeviceGattCallback to it, and calls requestConnect.
 * From then on, connect, the GATT callbacks, the timeout tasks and the two broadcast receivers
 * share the wantConnected, state and disconnecting flags to decide when to reconnect. Reads and
 * writes go through a per-device queue, and only one operation is in flight at a time. On API 24
 * and later, an unbonded device that has not been seen since the adapter came on is first found
 * with an address-filtered scan and only then connected.
 */
package io.selrera.poiclib;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

final class BleConnectionManager {
	
	/**
	 * Receives matches from startLeScan; canRetryScan decides whether a failed scan start is
	 * retried or dropped.
	 */
	abstract static class ScanResultListener {
		public abstract void onDeviceFound(BleDevice device, int rssi, String name, ArrayList<Pair<UUID, byte[]>> serviceData, ArrayList<Pair<Short, byte[]>> manufacturerData);
		public abstract boolean canRetryScan();
	}
	
	protected BluetoothManager bluetoothManager;
	protected BluetoothAdapter bluetoothAdapter;
	protected Context context;
	abstract static class AdapterStateListener {
		public abstract void onStateChanged(int state);
	}
	AdapterStateListener stateListener;

	// 0: idle, 1: adapter turning on, 2: restoring connections, 3: adapter off or turning off
	protected volatile int adapterState = 0;
	
	private final Timer timer = new Timer();
	
	/**
	 * Runs onTimeout under the task's own lock unless cancelled is set. This lets
	 * disconnectReceiver fire a timeout early, and the timer's later run then sees cancelled and
	 * does nothing.
	 */
	abstract class TimeoutTask extends TimerTask {
		boolean cancelled;
		@Override
		public final void run() {
			synchronized (this) {
				if (cancelled) {
					return;
				}

				onTimeout();
			}
		}
		public abstract void onTimeout();
	}
	
	/**
	 * Wraps one remote device. wantConnected records what the caller asked for, state follows
	 * BluetoothProfile constants, and disconnecting stays true from scheduleTimeout until its task
	 * fires, which holds off reconnects.
	 */
	final class BleDevice {
		protected BluetoothDevice device;
		protected BleConnectionManager manager;
		protected BluetoothGatt gatt;
		protected boolean reconnecting;
		protected boolean disconnecting;
		protected boolean bondRemovalRequested;
		protected GattOperation currentOperation;
		protected LinkedList<GattOperation> writeQueue;
		protected boolean busy;
		boolean wantConnected;
		protected int state;
		protected TimeoutTask timeoutTask; 
		protected DeviceGattCallback gattCallback;
		int connectTimeout;

		/**
		 * A callback can be bound to one device only: a second device gets false. The device
		 * itself may still swap in a new, unbound callback.
		 */
		public synchronized final boolean attachGattCallback(DeviceGattCallback gattCallback) {
			if (gattCallback.bleDevice != null) {
				return false;
			}
			this.gattCallback = gattCallback;
			this.gattCallback.bleDevice = this;
			return true;
		}
		
		public final String getAddress() {
			return device.getAddress();
		}
		
		public final String getName() {
			// A NullPointerException from the platform is logged and turned into a null name.
			try {
				return device.getName();
			} catch (NullPointerException e) {
				Log.e("StableBle", e.toString());
				return null;
			}
		}

		/**
		 * Returns false only when a disable is pending or the adapter is off. All other failures
		 * return true or false as shown, but also clear wantConnected and report a code through
		 * onConnectFailed.
		 */
		final boolean connect() {
			if (disablePending) {
				return false;
			}

			if (!bluetoothAdapter.isEnabled()) {
				return false;
			}

			// An unbonded device not yet in seenAddresses is not connected here. Its address joins
			// pendingAddresses, the filtered scan is rebuilt to include it, and the state becomes
			// CONNECTING. When the scan sees the device, this method runs again, and since the
			// address is now seen, it falls through to the GATT path.
			if (Build.VERSION.SDK_INT >= 24 && device.getBondState() == BluetoothDevice.BOND_NONE) {
				boolean skipConnect;
				synchronized (seenAddresses) {
					skipConnect = seenAddresses.contains(device.getAddress());
				}
				if (!skipConnect) {
					synchronized (pendingAddresses) {
						pendingAddresses.add(device.getAddress());
						startFilteredScan();
						state = BluetoothProfile.STATE_CONNECTING;
					}
					return true;
				}
			}

			// An existing gatt is reused through gatt.connect(). Only a null gatt gets a new
			// object, so the first connection after close or an adapter reset always builds a
			// fresh one.
			if (gatt != null) {
				if (!gatt.connect()) {
					wantConnected = false;
					gattCallback.onConnectFailed(-3);
					return false;
				}
				state = BluetoothProfile.STATE_CONNECTING;
			} else {
				// ok[0] says whether a gatt object was obtained, and ok[1] says whether its
				// connect call succeeded. A returned gatt whose connect failed is already closed,
				// so it is dropped here.
				boolean[] ok = new boolean[2];
				gatt = connectViaReflection(gattCallback, ok);
				if (gatt == null) {
					wantConnected = false;
					gattCallback.onConnectFailed(-5);
				} else if (!ok[1]) {
					gatt = null;
					wantConnected = false;
					gattCallback.onConnectFailed(-4);
				} else {
					state = BluetoothProfile.STATE_CONNECTING;
				}
			}
			return true;
		}

		// Builds a BluetoothGatt with autoConnect through hidden APIs, falling back to connectGatt
		private BluetoothGatt connectViaReflection(BluetoothGattCallback callback, boolean[] ok) {
			try {
				Method method = bluetoothAdapter.getClass().getDeclaredMethod("getBluetoothManager");
				method.setAccessible(true);
				Object bluetoothManager = method.invoke(bluetoothAdapter);
				method = bluetoothManager.getClass().getDeclaredMethod("getBluetoothGatt");
				method.setAccessible(true);
				Object iBluetoothGatt = method.invoke(bluetoothManager);
				if (iBluetoothGatt == null) {
					ok[0] = false;
					return null;
				}
				// The constructor is picked by parameter count, four with a transport argument or
				// three without. The index-0 constructor is assumed to be the right one.
				Constructor<?> constructor = BluetoothGatt.class.getDeclaredConstructors()[0];
				constructor.setAccessible(true);
				BluetoothGatt bluetoothGatt;
				if (constructor.getParameterTypes().length == 4) {
					bluetoothGatt = (BluetoothGatt) constructor.newInstance(context, iBluetoothGatt, device, BluetoothDevice.TRANSPORT_AUTO);
				} else {
					bluetoothGatt = (BluetoothGatt) constructor.newInstance(context, iBluetoothGatt, device);
				}
				// Sets mAutoConnect to true before connecting, so the stack keeps trying to
				// connect in the background instead of making a single direct attempt.
				Field field = bluetoothGatt.getClass().getDeclaredField("mAutoConnect");
				field.setAccessible(true);
				field.setBoolean(bluetoothGatt, true);
				method = bluetoothGatt.getClass().getDeclaredMethod("connect", Boolean.class, BluetoothGattCallback.class);
				method.setAccessible(true);
				boolean success = (Boolean)method.invoke(bluetoothGatt, true, callback);
				
				ok[0] = true;
				ok[1] = success;
				if (!success) {
					bluetoothGatt.close();
				}
				return bluetoothGatt;
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}

			// Any reflection exception ends up here. This fallback reports success in ok[1]
			// unconditionally and relies on connectGatt with autoConnect true, marking failure
			// only when it returns null.
			ok[0] = true;
			ok[1] = true;
			BluetoothGatt gatt = device.connectGatt(context, true, callback);
			if (gatt == null) {
				ok[0] = false;
			}
			return gatt;
		}

		public final void removeBond() {
			try {
				// The flag is set before the call, so even if the reflective call fails, the next
				// disconnect of a connected device is treated as a bond removal. That clears
				// wantConnected and stops the automatic reconnect.
				bondRemovalRequested = true;
				Method removeBond = device.getClass().getMethod("removeBond", (Class[])null);
				removeBond.invoke(device);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}

		public final void readCharacteristic(BluetoothGattCharacteristic characteristic) {
			enqueueOperation(characteristic, null, false, null);
		}

		public final void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, boolean noResponse, Object extra) {
			enqueueOperation(characteristic, value, noResponse, extra);
		}

		public final void writeDescriptor(BluetoothGattDescriptor descriptor, byte[] value) {
			enqueueOperation(descriptor, value, false, null);
		}

		/**
		 * Operations are dropped silently unless the device is CONNECTED and the target is
		 * non-null. The lock order is the device first, then writeQueue, which matches
		 * onConnectionStateChange.
		 */
		private synchronized void enqueueOperation(Object target, byte[] value, boolean noResponse, Object extra) {
			if (state == BluetoothProfile.STATE_CONNECTED && target != null) {
				synchronized (writeQueue) {
					GattOperation op = new GattOperation();
					op.target = target;
					op.data = value;
					op.noResponse = noResponse;
					op.extra = extra;
					writeQueue.add(op);

					processQueue();
				}
			}
		}

		/**
		 * The caller must hold the writeQueue lock. The method starts the head operation only when
		 * nothing is in flight, and busy stays true until a GATT callback clears it. If the
		 * platform refuses to start an operation, the matching callback is called directly with
		 * GATT_FAILURE. That clears busy and moves straight on to the next item.
		 */
		private void processQueue() {
			if (!busy) {
				GattOperation op = writeQueue.pollFirst();
				if (op != null) {
					currentOperation = op;
					busy = true;

					// Data selects write over read for characteristics. Any target that is not a
					// characteristic is cast to a descriptor and always written.
					if (op.target instanceof BluetoothGattCharacteristic) {
						BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic)op.target;
						if (op.data != null) {
							characteristic.setValue(op.data);
							characteristic.setWriteType(op.noResponse ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
							if (!gatt.writeCharacteristic(characteristic)) {
								gattCallback.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_FAILURE);
							}
						} else if (!gatt.readCharacteristic(characteristic)) {
							gattCallback.onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_FAILURE);
						}
					} else {
						BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor)op.target;
						descriptor.setValue(op.data);
						if (!gatt.writeDescriptor(descriptor)) {
							gattCallback.onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_FAILURE);
						}
					}
				}
			}
		}

		/**
		 * Does nothing until a callback is attached. While the adapter is off or turning on or
		 * off, it only records the wish, and the STATE_ON restore thread later connects every
		 * device that has wantConnected set. Repeated requests are ignored. If a disconnect
		 * timeout is running, its task makes the connect instead.
		 */
		public final void requestConnect() {
			synchronized (this) {
				if (gattCallback == null) {
					return;
				}
				if (!bluetoothAdapter.isEnabled() || adapterState == 1 || adapterState == 3) {
					wantConnected = true;
					return;
				}
				if (wantConnected) {
					return;
				}
				wantConnected = true;
				if (state == BluetoothProfile.STATE_DISCONNECTED && !disconnecting) {
					connect();
				}
			}
		}

		/**
		 * Clearing wantConnected first keeps the timeout task and the receivers from reconnecting.
		 * If the device was still waiting to be found by address, it is taken out of the filtered
		 * scan.
		 */
		public final void disconnect() {
			synchronized (this) {
				wantConnected = false;
				synchronized (pendingAddresses) {
					if (pendingAddresses.contains(device.getAddress())) {
						pendingAddresses.remove(device.getAddress());
						startFilteredScan();
					}
				}
				if (disconnecting) {
					return;
				}
				// After gatt.disconnect, scheduleTimeout sets disconnecting. This holds off
				// reconnects and makes a connect event that arrives meanwhile mark the device as
				// reconnecting instead of reporting it.
				if ((state == BluetoothProfile.STATE_CONNECTED || state == BluetoothProfile.STATE_CONNECTING) && gatt != null) {
					gatt.disconnect();
					scheduleTimeout();
				}
			}
		}

		/**
		 * The gatt is released at once, and the state drops to DISCONNECTED without a callback.
		 * The timeout is still scheduled, so disconnecting blocks any new connect until it fires.
		 */
		public final void close() {
			synchronized (this) {
				wantConnected = false;
				if (gatt != null) {
					gatt.close();
					gatt = null;
					state = BluetoothProfile.STATE_DISCONNECTED;
					scheduleTimeout();
				}
			}
		}

		public final int getState() {
			return state;
		}

		public final BluetoothGatt getGatt() {
			return gatt;
		}

		/**
		 * The delay is 2000 ms while CONNECTING, and connectTimeout * 2 + 100 otherwise. Before
		 * any connection, connectTimeout is 0, which gives 100 ms. After a connection it is 20000,
		 * which gives 40100 ms.
		 */
		private void scheduleTimeout() {
			disconnecting = true;
			timeoutTask = new TimeoutTask() {
				@Override
				public final void onTimeout() {
					// Marking the task cancelled stops a second run when disconnectReceiver has
					// already fired it early.
					synchronized (this) {
						cancelled = true;
						cancel();
					}

					synchronized (BleDevice.this) {
						// A link still marked CONNECTING when the timeout fires is treated as
						// disconnected. If the caller still wants it, the device reconnects right
						// away.
						if (state == BluetoothProfile.STATE_CONNECTING) {
							state = BluetoothProfile.STATE_DISCONNECTED;
						}

						disconnecting = false;
						if (wantConnected && state == BluetoothProfile.STATE_DISCONNECTED) {
							connect();
						}
					}
				}
			};
			timer.schedule(timeoutTask, state == BluetoothProfile.STATE_CONNECTING ? 2000 : connectTimeout * 2 + 100);
		}
	}

	/**
	 * A queued read or write. A null data field on a characteristic means a read, and extra is
	 * passed back unchanged to onCharacteristicWriteDone.
	 */
	private static final class GattOperation {
		Object target;
		byte[] data;
		boolean noResponse;
		Object extra;
	}

	/**
	 * Maps each address to its single BleDevice. Entries are added by getOrCreateDevice and never
	 * removed here, and the receivers walk all of them under this lock.
	 */
	protected final HashMap<String, BleDevice> devices = new HashMap<String, BleDevice>();

	/**
	 * Set by disable(). When the adapter reaches STATE_OFF it is cleared and the adapter is
	 * enabled again, and connect() refuses to run until then.
	 */
	protected boolean disablePending;

	/**
	 * Subclasses override the empty hooks. The final GATT overrides keep the queue moving and
	 * decide which hook to call. bleDevice must be bound through attachGattCallback before any
	 * GATT event arrives.
	 */
	static class DeviceGattCallback extends BluetoothGattCallback {
		BleDevice bleDevice;
		public void onConnected() {
			
		}
		public void onDisconnected(int status) {
			
		}
		public void onConnectFailed(int reason) {
			
		}
		public void onCharacteristicReadDone(BluetoothGattCharacteristic characteristic, int status) {
			
		}
		public void onCharacteristicWriteDone(BluetoothGattCharacteristic characteristic, int status, Object extra) {
			
		}
		
		@Override
		public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// The queue moves on before the hook runs. A result that arrives after the caller
			// stopped wanting the connection is swallowed.
			synchronized (bleDevice.writeQueue) {
				bleDevice.busy = false;
				bleDevice.processQueue();
			}
			if (!bleDevice.wantConnected)
				return;
			
			onCharacteristicReadDone(characteristic, status);
		}

		@Override
		public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// The finished operation is captured before processQueue overwrites currentOperation.
			// This way the extra that is reported belongs to this write and not to the next one.
			final GattOperation currentOperation = bleDevice.currentOperation;
			// A status of 129 puts the same operation back at the head of the queue, so it is sent
			// again before anything else. The hook still gets status 129 for the attempt.
			if (status == BluetoothGatt.GATT_SUCCESS || status == 129) {
				synchronized (bleDevice.writeQueue) {
					// requeue the operation so it is retried first
					if (status == 129) {
						bleDevice.writeQueue.addFirst(bleDevice.currentOperation);
					}
					bleDevice.busy = false;
					bleDevice.processQueue();
				}
			} else {
				synchronized (bleDevice.writeQueue) {
					bleDevice.busy = false;
					bleDevice.processQueue();
				}
			}

			onCharacteristicWriteDone(characteristic, status, currentOperation.extra);
		}
		
		@Override
		public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			synchronized (bleDevice.writeQueue) {
				bleDevice.busy = false;
				bleDevice.processQueue();
			}
		}
		
		/**
		 * Decisions are made under the device lock, but the hooks run after it is released, so a
		 * hook may call back into the device. Events from a gatt that is no longer the device's
		 * current one are ignored.
		 */
		public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			boolean doStateChangeConnected = false;
			boolean doStateChangeConnectFailed = false;
			boolean doStateChangeDisconnected = false;
			synchronized (bleDevice) {
				if (bleDevice.gatt != gatt) {
					return;
				}

				// A connected state with an error status counts as a failed connect and clears
				// wantConnected.
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					bleDevice.bondRemovalRequested = false;
					
					if (status != BluetoothGatt.GATT_SUCCESS) {
						bleDevice.state = BluetoothProfile.STATE_DISCONNECTED;
						bleDevice.wantConnected = false;
						doStateChangeConnectFailed = true;
					} else {
						bleDevice.state = BluetoothProfile.STATE_CONNECTED;
						
						BleConnectionManager manager = bleDevice.manager;
						// The device is now known to be reachable, so later connects skip the
						// address scan, and its filter is dropped.
						synchronized (manager.seenAddresses) {
							manager.seenAddresses.add(bleDevice.getAddress());
						}
						synchronized (manager.pendingAddresses) {
							if (manager.pendingAddresses.contains(bleDevice.getAddress())) {
								manager.pendingAddresses.remove(bleDevice.getAddress());
								manager.startFilteredScan();
							}
						}
						
						// A connect that lands during a disconnect timeout is not reported.
						// Instead it is flagged as reconnecting, so the matching disconnect only
						// resets the state. Otherwise a fresh queue is created for this link,
						// which discards anything left from an earlier one.
						if (!bleDevice.disconnecting) {
							bleDevice.writeQueue = new LinkedList<GattOperation>();
							bleDevice.busy = false;
							bleDevice.connectTimeout = 20000;
							doStateChangeConnected = true;
						} else {
							bleDevice.reconnecting = true;
						}
					}
				}
				if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					if (bleDevice.state == BluetoothProfile.STATE_CONNECTED) {
						if (bleDevice.reconnecting) {
							bleDevice.state = BluetoothProfile.STATE_DISCONNECTED;
							bleDevice.reconnecting = false;
						} else {
							doStateChangeDisconnected = true;
							// An unexpected drop is reported, and the state is set to CONNECTING
							// because the autoConnect gatt keeps trying. A requested disconnect or
							// bond removal ends in DISCONNECTED, and a bond removal also stops
							// future reconnects.
							if (!bleDevice.disconnecting && !bleDevice.bondRemovalRequested) {
								bleDevice.state = BluetoothProfile.STATE_CONNECTING;
							} else {
								if (bleDevice.bondRemovalRequested) {
									bleDevice.bondRemovalRequested = false;
									bleDevice.wantConnected = false;
								}
								bleDevice.state = BluetoothProfile.STATE_DISCONNECTED;
							}
						}
					} else if (bleDevice.manager.bluetoothAdapter.isEnabled()) {
						bleDevice.close();
						doStateChangeConnectFailed = true;
					}
				}
			}
			if (doStateChangeConnected)
				onConnected();
			if (doStateChangeConnectFailed)
				onConnectFailed(status);
			if (doStateChangeDisconnected)
				onDisconnected(status);
		}
	}

	/**
	 * seenAddresses holds devices that were connected or found by the filtered scan since the
	 * adapter last turned on. pendingAddresses holds unbonded devices waiting to be found, and it
	 * is the filter set of the low-power scan. Both are cleared whenever the adapter turns on or
	 * off.
	 */
	private final HashSet<String> seenAddresses = new HashSet<String>();
	private final HashSet<String> pendingAddresses = new HashSet<String>();
	
	private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (!intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				return;
			}
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
			// adapterState is set as each transition is handled. connect and requestConnect read
			// it to avoid racing the restore work below.
			switch (state) {
			case BluetoothAdapter.STATE_ON:
				adapterState = 1;
				// The restore runs on its own thread after 1 s. If the adapter went off again in
				// that time, it gives up. Otherwise it restarts a scan that was wanted but not
				// running, and reconnects every device that wants a connection and is not in a
				// disconnect timeout, with a fresh gatt each time.
				new Thread(new Runnable() {
					@Override
					public final void run() {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						if (!bluetoothAdapter.isEnabled()) {
							adapterState = 0;
							return;
						}

						adapterState = 2;

						synchronized (leScanCallback) {
							if (scanning && !scanStarted) {
								doStartScan();
							}
						}
						synchronized (devices) {
							for (BleDevice device : devices.values()) {
								synchronized(device) {
									if (device.disconnecting) {
										continue;
									}
									if (device.wantConnected && device.state == BluetoothProfile.STATE_DISCONNECTED) {
										if (device.gatt != null) {
											device.gatt.close();
											device.gatt = null;
										}
										device.connect();
									}
								}
							}
							adapterState = 0;
						}
					}
				}).start();
				break;
			case BluetoothAdapter.STATE_TURNING_ON:
				// Addresses seen under the old adapter session are forgotten, so unbonded devices
				// are found again by scan before connecting.
				synchronized (seenAddresses) {
					seenAddresses.clear();
				}
				synchronized (pendingAddresses) {
					pendingAddresses.clear();
				}
				synchronized(devices) {
					for (BleDevice device : devices.values()) {
						synchronized(device) {
							device.state = BluetoothProfile.STATE_DISCONNECTED;
							if (device.gatt != null) {
								device.gatt.close();
								device.gatt = null;
							}
						}
					}
				}
				adapterState = 1;
				break;
			case BluetoothAdapter.STATE_TURNING_OFF:
				// The scan is stopped before the gatts close. Devices that were connected get
				// onDisconnected(0) directly, because the stack will not deliver it after close.
				synchronized (leScanCallback) {
					if (scanStarted) {
						bluetoothAdapter.stopLeScan(leScanCallback);
						scanStarted = false;
					}
				}
				
				synchronized(devices) {
					for (BleDevice device : devices.values()) {
						synchronized(device) {
							if (device.gatt != null) {
								boolean doStateChangeDisconnected = device.state == BluetoothProfile.STATE_CONNECTED;
								device.gatt.close();
								device.gatt = null;
								if (doStateChangeDisconnected) {
									device.reconnecting = false;
									device.gattCallback.onDisconnected(0);
								}
							}
						}
					}
					adapterState = 3;
				}
				break;
			case BluetoothAdapter.STATE_OFF:
				synchronized (seenAddresses) {
					seenAddresses.clear();
				}
				synchronized (pendingAddresses) {
					pendingAddresses.clear();
				}
				synchronized(devices) {
					for (BleDevice device : devices.values()) {
						synchronized(device) {
							device.state = BluetoothProfile.STATE_DISCONNECTED;
							if (device.gatt != null) {
								device.gatt.close();
								device.gatt = null;
							}
						}
					}
					adapterState = 3;
				}
				// This completes the power cycle started by disable(): the adapter is turned
				// straight back on, and the STATE_ON path then restores connections.
				if (disablePending) {
					disablePending = false;
					bluetoothAdapter.enable();
				}
			}
			// The listener hears every adapter state, including ones not handled above.
			if (stateListener != null) {
				stateListener.onStateChanged(state);
			}
		}
	};

	public BleConnectionManager(Context context) {
		bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();
		this.context = context;
		
		// Adapter state changes drive the restore logic, and ACL disconnects shorten disconnect
		// timeouts.
		context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		context.registerReceiver(disconnectReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
	}
	
	public final void disable() {
		if (bluetoothAdapter.isEnabled()) {
			disablePending = true;
			bluetoothAdapter.disable();
		}
	}

	/**
	 * scanning is what the caller asked for, while scanStarted says whether the platform scan is
	 * actually running. The two differ while the adapter is off or a start attempt is being
	 * retried.
	 */
	boolean scanning;
	private boolean scanStarted;
	private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public final void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
			// Results that arrive after stopLeScan are dropped.
			if (!scanning) {
				return;
			}
			UUID[] uuids = scanUuids;
			String name = null;
			ArrayList<Pair<UUID, byte[]>> serviceData = new ArrayList<Pair<UUID, byte[]>>();
			ArrayList<Pair<Short, byte[]>> manufacturerData = new ArrayList<Pair<Short, byte[]>>();
			// With a UUID filter, a device passes only if it advertises every requested UUID. For
			// example, a filter {A, B} against advertised {B, C, A} gives matching 2, so it
			// passes. An empty filter array passes everything but still parses the record. A null
			// filter skips parsing, so the name stays null and both data lists stay empty.
			if (uuids != null) {
				String[] nameRef = new String[1];
				List<UUID> serviceUids = parseScanRecord(scanRecord, nameRef, serviceData, manufacturerData);
				name = nameRef[0];
				int matching = 0;
				for (UUID uuid : uuids) {
					for (UUID foundUuid : serviceUids) {
						if (uuid.equals(foundUuid)) {
							matching++;
							break;
						}
					}
				}
				if (matching < uuids.length) {
					return;
				}
			}
			BleDevice bleDevice = getOrCreateDevice(device);
			scanListener.onDeviceFound(bleDevice, rssi, name, serviceData, manufacturerData);
		}

		// Walks the advertising record as length, type and payload structures, where length counts
		// the type byte. It collects 16-bit and 128-bit service UUIDs and fills the name, the
		// service data and the manufacturer data through the out parameters.
		private List<UUID> parseScanRecord(byte[] scanRecord, String[] nameRef, ArrayList<Pair<UUID, byte[]>> serviceData, ArrayList<Pair<Short, byte[]>> manufacturerData) {
			List<UUID> uuids = new ArrayList<UUID>();
			
			int pos = 0;
			while (pos < scanRecord.length - 2) {
			    // Note: Hex string is Little Endian, so everything has to be reversed to Big Endian as required by Java's UUID implementation.
				int length = scanRecord[pos++] & 0x7F;
				// The length is masked to 7 bits. A zero length skips just that byte, and a
				// structure that would run past the record ends the parse.
				if (length == 0) {
					continue;
				}
				int end = pos + length;
				if (end > scanRecord.length) {
					break;
				}
				int type = scanRecord[pos++] & 0xFF;
				switch (type) {
				case 0x02: // Partial list of 16-bit UUIDs
				case 0x03: // Complete list of 16-bit UUIDs
					for (int i = pos; i + 1 < end; i += 2) {
						// Two payload bytes are read little-endian and placed in the base UUID.
						// For example, bytes 0D 18 give 0x180d, which becomes
						// 0000180d-0000-1000-8000-00805f9b34fb.
						int uuid16 = (scanRecord[i] & 0xff) | ((scanRecord[i + 1] & 0xff) << 8);
						uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16)));
					}
					break;
				case 0x06: // Partial list of 128-bit UUIDs
				case 0x07: // Complete list of 128-bit UUIDs
					for (int i = pos; i + 15 < end; i += 16) {
						// Each 16-byte group is stored least significant byte first, so the bytes
						// are formatted from index 15 down to index 0.
						UUID uuid = UUID.fromString(String.format("%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x", scanRecord[i + 15], scanRecord[i+14], scanRecord[i + 13], scanRecord[i + 12], scanRecord[i + 11], scanRecord[i + 10], scanRecord[i + 9], scanRecord[i + 8], scanRecord[i + 7], scanRecord[i + 6], scanRecord[i + 5], scanRecord[i + 4], scanRecord[i + 3], scanRecord[i + 2], scanRecord[i + 1], scanRecord[i]));
						uuids.add(uuid);
					}
					break;
				case 0x09: // Complete local name
					nameRef[0] = new String(scanRecord, pos, end - pos, StandardCharsets.UTF_8);
					break;
				case 0x21: // Service data with 128-bit UUID
					// length - 1 is the payload size. For length 19, the payload is 18 bytes,
					// split into a 16-byte UUID and 2 data bytes.
					if (length - 1 >= 16) {
						byte[] data = new byte[length - 1 - 16];
						
						UUID uuid = UUID.fromString(String.format("%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x", scanRecord[pos + 15], scanRecord[pos+14], scanRecord[pos + 13], scanRecord[pos + 12], scanRecord[pos + 11], scanRecord[pos + 10], scanRecord[pos + 9], scanRecord[pos + 8], scanRecord[pos + 7], scanRecord[pos + 6], scanRecord[pos + 5], scanRecord[pos + 4], scanRecord[pos + 3], scanRecord[pos + 2], scanRecord[pos + 1], scanRecord[pos]));
						System.arraycopy(scanRecord, pos + 16, data, 0, length - 1 - 16);
						serviceData.add(new Pair<UUID, byte[]>(uuid, data));
					}
					break;
				case 0xff: // Manufacturer custom data
					// The first two payload bytes form a little-endian manufacturer id, and the
					// rest is data. For length 5, that is 2 id bytes and 2 data bytes.
					if (length - 1 >= 2) {
						short manufacturer = (short) ((scanRecord[pos] & 0xFF) | ((scanRecord[pos + 1] & 0xFF) << 8));
						byte[] data = new byte[length - 1 - 2];
						System.arraycopy(scanRecord, pos + 2, data, 0, data.length);
						manufacturerData.add(new Pair<Short, byte[]>(manufacturer, data));
					}
					break;
				}
				
				pos = end;
			}
			
			return uuids;
		}
	};
	private volatile UUID[] scanUuids;
	private ScanCallback scanCallback;

	/**
	 * The caller holds the leScanCallback lock. If the start fails and the listener allows a
	 * retry, it tries again after 300 ms on a new thread, as long as the scan is still wanted and
	 * the adapter is on. Otherwise the scan request is dropped.
	 */
	private void doStartScan() {
		if (bluetoothAdapter.startLeScan(leScanCallback)) {
			scanStarted = true;
		} else {
			if (scanListener.canRetryScan()) {
				new Thread(new Runnable() {
					@SuppressWarnings("deprecation")
					@Override
					public final void run() {
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						synchronized (leScanCallback) {
							if (scanning && !scanStarted) {
								if (bluetoothAdapter.isEnabled()) {
									doStartScan();
								}
							}
						}
					}
				}).start();
			} else {
				scanStarted = false;
				scanning = false;
			}
		}
	}

	private ScanResultListener scanListener;
	
	@SuppressWarnings("deprecation") // for startLeScan()
	public final void startLeScan(ScanResultListener scanListener, UUID[] uuids) {
		synchronized (leScanCallback) {
			scanUuids = uuids.clone();
			
			if (scanning)
				return;
			this.scanListener = scanListener;

			scanning = true;
			if (bluetoothAdapter.isEnabled()) {
				doStartScan();
			}
		}
	}

	public final void stopLeScan() {
		synchronized (leScanCallback) {
			if (scanning) {
				if (bluetoothAdapter.isEnabled()) {
					bluetoothAdapter.stopLeScan(leScanCallback);
					scanStarted = false;
				}
				scanning = false;
			}
		}
	}

	@TargetApi(25)
	private void startFilteredScan() {
		synchronized (pendingAddresses) {
			if (scanCallback != null) {
				bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
				scanCallback = null;
			}
			if (pendingAddresses.isEmpty())
				return;
			scanCallback = new ScanCallback() {
				@Override
				public final void onScanResult(int callbackType, ScanResult result) {
					final BluetoothDevice device = result.getDevice();
					if (device == null) {
						return;
					}
					boolean scheduleConnect = false;
					synchronized (seenAddresses) {
						// Only the first sighting of an address acts. It removes the address from
						// the filter, rebuilds the scan, and schedules the connect.
						if (!seenAddresses.contains(device.getAddress())) {
							seenAddresses.add(device.getAddress());
							synchronized (pendingAddresses) {
								if (pendingAddresses.contains(device.getAddress())) {
									pendingAddresses.remove(device.getAddress());
									startFilteredScan();
								}
							}
							scheduleConnect = true;
						}
					}
					if (scheduleConnect) {
						// The connect runs on the timer thread, not the scan callback thread. It
						// fires only if the device is still waiting in CONNECTING, wanted, and not
						// disconnecting.
						timer.schedule(new TimerTask() {
							@Override
							public final void run() {
								synchronized (devices) {
									BleDevice bleDevice = devices.get(device.getAddress());
									if (bleDevice != null && bleDevice.state == BluetoothProfile.STATE_CONNECTING && bleDevice.wantConnected && !bleDevice.disconnecting) {
										bleDevice.connect();
									}
								}
							}
						}, 0);
					}
				}
				@Override
				public final void onScanFailed(int error) {
				}
				@Override
				public final void onBatchScanResults(List<ScanResult> results) {
					for (ScanResult result : results) {
						onScanResult(0, result);
					}
				}
			};
			List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
			for (String deviceAddress : pendingAddresses) {
				ScanFilter filter = new ScanFilter.Builder().setDeviceAddress(deviceAddress).build();
				scanFilters.add(filter);
			}
			bluetoothAdapter.getBluetoothLeScanner().startScan(scanFilters, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build(), scanCallback);
		}
	}
	
	/**
	 * 100 ms after a link drop for a known device, either the pending disconnect timeout is fired
	 * early or, with no timeout active, a wanted and disconnected device is reconnected.
	 */
	private BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			BluetoothDevice gattDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			final String address = gattDevice.getAddress();
			synchronized (devices) {
				final BleDevice device = devices.get(address);
				if (device == null) {
					return;
				}

				timer.schedule(new TimerTask() {
					@Override
					public final void run() {
						if (device.timeoutTask != null && !device.timeoutTask.cancelled) {
							device.timeoutTask.run();
						} else {
							synchronized (device) {
								if (device.wantConnected && device.state == BluetoothProfile.STATE_DISCONNECTED) {
									device.connect();
								}
							}
						}
					}
				}, 100);
			}
		}
	};

	public final BleDevice getDevice(String address) {
		// getRemoteDevice accepts only upper-case hex addresses, so mixed-case input is normalised
		// first.
		address = address.toUpperCase();
		final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		return getOrCreateDevice(device);
	}

	/**
	 * Keeps one BleDevice per address, so scans and getDevice share the same object and its flags.
	 * A new device has no callback until attachGattCallback is called.
	 */
	private BleDevice getOrCreateDevice(BluetoothDevice gattDevice) {
		synchronized (devices) {
			BleDevice device = devices.get(gattDevice.getAddress());
			if (device == null) {
				device = new BleDevice();
				device.manager = BleConnectionManager.this;
				device.device = gattDevice;
				devices.put(gattDevice.getAddress(), device);
			}
			return device;
		}
	}
}
