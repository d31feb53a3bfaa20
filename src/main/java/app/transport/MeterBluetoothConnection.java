/*
 * The link to a Bluetooth meter. A classic meter is reached over an RFCOMM (serial port) socket:
 * either the meter connects to the phone while it listens (listen2) or the phone connects to it
 * (connect). A BLE meter is reached over GATT: leListen watches for a paired meter, connect opens
 * the GATT connection and turns on the notifications the meter answers with. Either way the bytes
 * the meter sends are collected in buffer, and receive takes a reply of the asked length from it.
 * Every state change goes to the Handler given at creation as message 1 with the state in arg1.
 */
package app.transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class MeterBluetoothConnection extends MessageTransport {

    /**
     * Told what happens on the GATT connection of a BLE meter.
     */
    public interface ConnectionListener {
        /**
         * Called after the notified bytes have been appended to buffer, so a receive already
         * waiting can count them.
         */
        void onNotify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        /**
         * Called only when the client-config descriptor write reports GATT_SUCCESS, right after
         * onDescriptorWritten.
         */
        void onNotificationEnabled(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        void onDescriptorWritten(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

        /**
         * Runs on the main looper when no descriptor write has come back within CONNECT_TIMEOUT_MS
         * of connect; nothing here closes the GATT connection then.
         */
        void onConnectTimeout();

        /**
         * Gets every GATT state change except the change to connected, which starts service
         * discovery instead.
         */
        void onConnectionChange(BluetoothGatt gatt, int status, int newState);

        /**
         * Gets both finished characteristic writes and reads; their status is not passed on.
         */
        void onCharacteristicEvent(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
    }

    // states, as MonitorMeterConnectionService reads them
    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    /**
     * Set when the meter reached the phone through listen2, while STATE_CONNECTED follows the
     * phone connecting to the meter.
     */
    public static final int STATE_CONNECTED_BY_LISTEN = 4;
    /**
     * Set when the listening socket could not be used at all, which AcceptThread catches as a
     * NullPointerException.
     */
    public static final int STATE_STACK_FAIL = 5;
    /**
     * Only means a paired BLE meter was seen and stored as device; no connection is open yet.
     */
    public static final int STATE_LE_FOUND = 6;

    private static final int MESSAGE_STATE_CHANGE = 1;

    private static final String LOG_TAG = "MeterBtConnection";
    /**
     * The standard Serial Port Profile UUID, used both for listening and for connecting, so either
     * side finds the other's serial service.
     */
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * The standard Client Characteristic Configuration descriptor; writing it is what makes the
     * meter send notifications.
     */
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    private static final int CONNECT_TIMEOUT_MS = 10000;

    /**
     * Static, so every instance shares it and getGatt reaches it; connect overwrites it and
     * leDisconnect closes and clears it.
     */
    private static BluetoothGatt gatt;

    private final BluetoothAdapter adapter;
    private final Handler stateHandler;
    /**
     * Bound to the main looper, so connectTimeout runs on the main thread whichever thread called
     * connect.
     */
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    private int state = STATE_NONE;
    private BluetoothDevice device;
    private ConnectionListener connectionListener;
    private final Set<String> pairedAddresses = new HashSet<>();

    private AcceptThread acceptThread;
    private BluetoothSocket socket;
    /**
     * Set together with socket by startReading and cleared together with it; send writes here only
     * when no GATT write characteristic is ready.
     */
    private OutputStream outStream;

    /**
     * The first writable characteristic found by service discovery; send uses GATT only while both
     * it and gatt are set.
     */
    private BluetoothGattCharacteristic writeCharacteristic;

    public MeterBluetoothConnection(BluetoothAdapter adapter, Handler stateHandler) {
        this.adapter = adapter;
        this.stateHandler = stateHandler;
        // Synchronized because ReadThread and the GATT callbacks append from their own threads
        // while receive removes on the caller's thread.
        this.buffer = Collections.synchronizedList(new ArrayList<Byte>());
        // the parameters most meter commands use, so that detecting the meter has them too
        setReadSize(50);
        setWriteSize(100);
        setMode(5000);
        setRetryCount(3);
    }

    /**
     * Null before any BLE connect and after leDisconnect.
     */
    public static BluetoothGatt getGatt() {
        return gatt;
    }

    public void setConnectionListener(ConnectionListener listener) {
        this.connectionListener = listener;
    }

    /**
     * The addresses of the paired meters; leListen reports only these.
     */
    public void setPairedAddresses(Map<String, String> addresses, int count) {
        // The set is emptied first, so each call replaces the earlier list; only the map's values
        // are used as addresses.
        pairedAddresses.clear();
        pairedAddresses.addAll(addresses.values());
    }

    public synchronized int getState() {
        return state;
    }

    private synchronized void setState(int newState) {
        state = newState;
        // arg2 is always -1; with no handler the state is only stored.
        if (stateHandler != null) {
            stateHandler.obtainMessage(MESSAGE_STATE_CHANGE, newState, -1).sendToTarget();
        }
    }

    public String getDeviceName() {
        return device != null ? device.getName() : null;
    }

    public String getDeviceAddress() {
        return device != null ? device.getAddress() : null;
    }

    /**
     * Waits for a classic meter to connect to the phone.
     */
    public synchronized void listen2() {
        // A second call while a thread is still accepting does nothing, so only one server socket
        // listens at a time.
        if (acceptThread != null) {
            return;
        }
        acceptThread = new AcceptThread();
        acceptThread.start();
        // listen2 holds this object's monitor and every state change of AcceptThread goes through
        // synchronized code, so STATE_LISTEN is always sent before the thread's own result.
        setState(STATE_LISTEN);
    }

    /**
     * Connects to a meter: over GATT when it is a BLE device, else over an RFCOMM socket.
     */
    public synchronized void connect(Context context, BluetoothDevice remote) {
        device = remote;
        setState(STATE_CONNECTING);
        // Any type other than classic (LE, dual or unknown) takes the GATT path; its outcome
        // arrives later through gattCallback, not here.
        if (remote.getType() != BluetoothDevice.DEVICE_TYPE_CLASSIC) {
            gatt = remote.connectGatt(context, false, gattCallback);
            // Cancelled by onDescriptorWrite or leDisconnect; otherwise connectTimeout reports a
            // timeout after ten seconds.
            timeoutHandler.postDelayed(connectTimeout, CONNECT_TIMEOUT_MS);
            return;
        }
        BluetoothSocket clientSocket = null;
        try {
            clientSocket = remote.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
            // Discovery still running would slow the socket connection.
            adapter.cancelDiscovery();
            // Blocks the calling thread, while it holds this object's monitor, until the link is
            // up or fails.
            clientSocket.connect();
            // Reading starts before connected(), so outStream is already set by the time
            // STATE_CONNECTED is reported.
            startReading(clientSocket);
            connected(remote);
        } catch (IOException e) {
            Log.e(LOG_TAG, "connect failed", e);
            if (clientSocket != null) {
                try {
                    clientSocket.close();
                } catch (IOException closeError) {
                    Log.e(LOG_TAG, "close failed", closeError);
                }
            }
            // device still names the meter that was tried, even though the attempt failed.
            setState(STATE_NONE);
        }
    }

    /**
     * The meter is ready to talk.
     */
    public synchronized void connected(BluetoothDevice remote) {
        device = remote;
        connected = true;
        setState(STATE_CONNECTED);
    }

    /**
     * Ends the classic connection and stops listening for one.
     */
    public synchronized void disconnect() {
        if (acceptThread != null) {
            // Cancelling first makes the pending accept fail; as acceptThread is null by then,
            // that thread sends no STATE_NONE of its own.
            acceptThread.cancel();
            acceptThread = null;
        }
        if (socket != null) {
            try {
                // Closing the socket ends ReadThread's blocking read; clearing socket here makes
                // that thread skip its own close and state change.
                socket.close();
            } catch (IOException e) {
                Log.e(LOG_TAG, "close failed", e);
            }
            socket = null;
            outStream = null;
        }
        // Only the classic side is ended; a GATT connection stays open until leDisconnect.
        connected = false;
        setState(STATE_NONE);
    }

    /**
     * Watches for a paired BLE meter; when one shows up it becomes the device and the state is
     * STATE_LE_FOUND.
     */
    public void leListen() {
        // Scans without a filter; the callback checks each address and stops the scan at the first
        // paired match.
        adapter.startLeScan(leScanCallback);
    }

    /**
     * Stops watching and ends the GATT connection.
     */
    public void leDisconnect() {
        adapter.stopLeScan(leScanCallback);
        // The pending timeout is removed so it cannot report on a connection that has already
        // ended.
        timeoutHandler.removeCallbacks(connectTimeout);
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        // Cleared so the next service discovery takes the write characteristic of the new
        // connection instead of keeping this one.
        writeCharacteristic = null;
        // The state field is left as it was; leDisconnect sends no state message.
        connected = false;
    }

    @Override
    public void send(int[] data) {
        // whatever is left of an earlier reply is not part of the answer to this frame
        buffer.clear();
        // Each int is cut to its low 8 bits, so 0x1A5 goes out as 0xA5 and -1 as 0xFF.
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = (byte) data[i];
        }
        // GATT wins when both paths are set; with neither, the frame is dropped without an error,
        // though the buffer was still cleared.
        if (gatt != null && writeCharacteristic != null) {
            writeCharacteristic.setValue(bytes);
            // The write only starts here; its completion comes back through onCharacteristicWrite.
            gatt.writeCharacteristic(writeCharacteristic);
        } else if (outStream != null) {
            try {
                outStream.write(bytes);
                outStream.flush();
            } catch (IOException e) {
                Log.e(LOG_TAG, "write failed", e);
                // A failed write marks the link down, but the socket is not closed here;
                // ReadThread or disconnect does that.
                connected = false;
            }
        }
    }

    /**
     * Waits up to getMode() ms, looking every getReadSize() ms, until count bytes have come in.
     */
    @Override
    public int[] receive(int count) {
        // With the constructor's values that is 5000 ms in all, checked every 50 ms, so about 100
        // checks before giving up.
        long deadline = System.currentTimeMillis() + getMode();
        while (buffer.size() < count) {
            if (System.currentTimeMillis() >= deadline) {
                // Null on timeout; the bytes that did arrive stay in buffer until the next send
                // clears it.
                return null;
            }
            try {
                // Math.max keeps the pause at 1 ms or more, so a read size of 0 or below neither
                // spins nor throws.
                Thread.sleep(Math.max(1, getReadSize()));
            } catch (InterruptedException e) {
                return null;
            }
        }
        int[] reply = new int[count];
        // Locked so the removals happen as one step; bytes are taken oldest first, and any beyond
        // count stay for the next receive.
        synchronized (buffer) {
            for (int i = 0; i < count; i++) {
                // Masking turns the signed byte into 0..255, so 0xF0 reads as 240, not -16.
                reply[i] = buffer.remove(0) & 0xFF;
            }
        }
        return reply;
    }

    private synchronized void startReading(BluetoothSocket connectedSocket) throws IOException {
        // socket must be set before the ReadThread is built, because its source field copies
        // socket at construction.
        socket = connectedSocket;
        outStream = connectedSocket.getOutputStream();
        new ReadThread(connectedSocket.getInputStream()).start();
    }

    private final Runnable connectTimeout = new Runnable() {
        @Override
        public void run() {
            // Only reports the timeout; the GATT connection and its callbacks stay in place.
            if (connectionListener != null) {
                connectionListener.onConnectTimeout();
            }
        }
    };

    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice found, int rssi, byte[] scanRecord) {
            // Called for every advertisement seen; any device whose address is not in the paired
            // set is ignored.
            if (found != null && pairedAddresses.contains(found.getAddress())) {
                adapter.stopLeScan(this);
                device = found;
                setState(STATE_LE_FOUND);
            }
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // A new connection is not passed to the listener; it goes on to service discovery,
                // and the listener next hears about it through onDescriptorWrite.
                g.discoverServices();
                return;
            }
            // Any other state, disconnecting included, marks the link down before the listener is
            // told.
            connected = false;
            if (connectionListener != null) {
                connectionListener.onConnectionChange(g, status, newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattCharacteristic notifyCharacteristic = null;
            // Services and characteristics are walked in the order the device lists them; the
            // first notifying one and the first writable one are taken, and they may be the same
            // characteristic.
            for (BluetoothGattService service : g.getServices()) {
                for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
                    int properties = ch.getProperties();
                    if (notifyCharacteristic == null && (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        notifyCharacteristic = ch;
                    }
                    if (writeCharacteristic == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                        writeCharacteristic = ch;
                    }
                }
            }
            // Without a notifying characteristic no descriptor is written, so onDescriptorWrite
            // never runs and, unless leDisconnect comes first, the connect timeout fires.
            if (notifyCharacteristic == null) {
                return;
            }
            // This only enables delivery on the phone's side; the meter starts sending once the
            // client-config descriptor is written below.
            g.setCharacteristicNotification(notifyCharacteristic, true);
            BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(CLIENT_CONFIG_UUID);
            // With no such descriptor nothing is written, and the connect timeout is again left to
            // fire.
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                g.writeDescriptor(descriptor);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // Any descriptor write, successful or not, counts as the connect finishing in time.
            timeoutHandler.removeCallbacks(connectTimeout);
            if (connectionListener == null) {
                return;
            }
            connectionListener.onDescriptorWritten(g, descriptor, status);
            // On success the notify characteristic is also reported as enabled; on failure the
            // listener only gets the status.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                connectionListener.onNotificationEnabled(g, descriptor.getCharacteristic());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // Bytes go into buffer before the listener runs, so it can already receive them.
            for (byte b : characteristic.getValue()) {
                buffer.add(b);
            }
            if (connectionListener != null) {
                connectionListener.onNotify(g, characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (connectionListener != null) {
                connectionListener.onCharacteristicEvent(g, characteristic);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (connectionListener != null) {
                connectionListener.onCharacteristicEvent(g, characteristic);
            }
        }
    };

    /**
     * Waits on a serial-port server socket until a meter connects.
     */
    private class AcceptThread extends Thread {
        /**
         * This field and cancelled are guarded by this thread object's monitor, so cancel and run
         * agree on whether the server socket may live.
         */
        private BluetoothServerSocket serverSocket;
        private boolean cancelled;

        AcceptThread() {
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                // A null result is not checked here; it shows up as the NullPointerException
                // caught below.
                BluetoothServerSocket server = adapter.listenUsingInsecureRfcommWithServiceRecord(LOG_TAG, SERIAL_PORT_UUID);
                synchronized (this) {
                    serverSocket = server;
                    // cancel ran before the server socket existed, so the socket is closed at once
                    // and nothing is accepted.
                    if (cancelled) {
                        if (server != null) {
                            server.close();
                        }
                        return;
                    }
                }
                // Blocks until one meter connects, or until cancel closes the server socket, which
                // makes accept throw IOException.
                BluetoothSocket accepted = serverSocket.accept();
                // Only one meter is taken per listen2 call; the server socket is closed right
                // after.
                serverSocket.close();
                synchronized (MeterBluetoothConnection.this) {
                    // Cleared so a later listen2 can start a new thread.
                    acceptThread = null;
                    device = accepted.getRemoteDevice();
                    startReading(accepted);
                    connected = true;
                    setState(STATE_CONNECTED_BY_LISTEN);
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "listen ended", e);
                synchronized (MeterBluetoothConnection.this) {
                    // Only the current thread reports STATE_NONE; once disconnect has cleared
                    // acceptThread, the cancelled thread stays quiet.
                    if (acceptThread == AcceptThread.this) {
                        acceptThread = null;
                        setState(STATE_NONE);
                    }
                }
            } catch (NullPointerException e) {
                // the Bluetooth stack gave no socket
                Log.e(LOG_TAG, "bluetooth stack fail", e);
                synchronized (MeterBluetoothConnection.this) {
                    if (acceptThread == AcceptThread.this) {
                        acceptThread = null;
                    }
                }
                // Sent outside the block, but setState is synchronized itself; it is sent whether
                // or not this thread was cancelled.
                setState(STATE_STACK_FAIL);
            }
        }

        void cancel() {
            try {
                synchronized (this) {
                    // Set under the same monitor run uses, so a cancel that comes before the
                    // server socket exists is still seen by run.
                    cancelled = true;
                    if (serverSocket != null) {
                        serverSocket.close();
                    }
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "close failed", e);
            }
        }
    }

    /**
     * Puts every byte the meter sends on the serial port into buffer.
     */
    private class ReadThread extends Thread {
        private final InputStream in;
        /**
         * Captures socket when startReading builds this thread, right after socket was set to this
         * connection's socket.
         */
        private final BluetoothSocket source = socket;

        ReadThread(InputStream in) {
            this.in = in;
            setDaemon(true);
        }

        @Override
        public void run() {
            // Each read appends only the n bytes it got, from 1 to 64, in arrival order.
            byte[] chunk = new byte[64];
            try {
                int n;
                // read returns -1 when the stream ends and throws once the socket is closed;
                // either way the loop ends.
                while ((n = in.read(chunk)) >= 0) {
                    for (int i = 0; i < n; i++) {
                        buffer.add(chunk[i]);
                    }
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "connection lost", e);
            }
            // Set without the monitor, however the loop ended.
            connected = false;
            synchronized (MeterBluetoothConnection.this) {
                // Cleans up only if socket is still this thread's socket; a socket already cleared
                // by disconnect, or replaced by a newer connection, is left alone and no
                // STATE_NONE is sent.
                if (source != null && socket == source) {
                    try {
                        source.close();
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "close failed", e);
                    }
                    socket = null;
                    outStream = null;
                    setState(STATE_NONE);
                }
            }
        }
    }
}
