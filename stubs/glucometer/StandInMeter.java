package glucometer;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothSocket;

import com.cyrobex.tdlink.hm.AppHost;

/**
 * Stands in for the Bluetooth blood-glucose meter (a multi-parameter "TD4279" meter that also
 * measures ketone and cholesterol) that the app imports readings from. It is a bonded classic
 * Bluetooth device named "TEST-4279" (a name the app accepts) on Robolectric's Bluetooth adapter,
 * and it talks over the serial-port socket the app opens to it (Robolectric's ShadowBluetoothSocket
 * pipes). It reads the request frames the app sends (0x51, command, four argument bytes, 0xA3,
 * 8-bit sum), drops any whose sum is wrong or whose command it does not know, and answers the others
 * with a frame of the same layout built from its own state: its model code, serial number, number
 * of users, the readings it holds and its clock, which the app sets with command 0x33.
 * When the app closes the link, the meter takes a new one for the next connection.
 * It can also connect to the phone itself (connectToPhone), when the app listens for a meter: it then answers on
 * the link the app accepts until the app closes it.
 * While switched on it also advertises: each second, every BLE scan running on the adapter hears it.
 * Commands: 0x22 model, 0x24 project code, 0x27/0x28 serial number, 0x2B memory, 0x25/0x26 a stored
 * reading (time, then value and kind), 0x33 set clock. 0x50 (turn off) gets no answer.
 */
public class StandInMeter {

    public static final String NAME = "TEST-4279";

    /** Kinds of reading, as the meter codes them in bits 2-5 of the value frame. */
    public static final int GLUCOSE = 0;
    public static final int KETONE = 7;
    public static final int CHOLESTEROL = 9;

    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int START = 0x51;
    private static final int STOP = 0xA3;

    /** One stored reading. */
    public static class Reading {
        public final int value;
        public final int kind;
        /** 0 none, 1 before a meal (AC), 2 after a meal (PC), 3 control solution (QC). */
        public final int meal;
        public final Date time;

        public Reading(int value, int kind, int meal, Date time) {
            this.value = value;
            this.kind = kind;
            this.meal = meal;
            this.time = time;
        }
    }

    // the meters switched on
    private static final List<StandInMeter> switchedOn = new CopyOnWriteArrayList<>();

    private final String address;
    private final int modelCode = 0x4279;
    private final String serialNumber;
    private final int users = 1;
    // newest first: index 0 is the latest reading
    private final List<Reading> readings = Collections.synchronizedList(new ArrayList<Reading>());
    private final Calendar clock = Calendar.getInstance();

    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    private volatile BluetoothSocket socket;
    private volatile boolean linked;
    // the link is one the meter made to the phone
    private volatile boolean listened;
    private Thread worker;
    private volatile boolean running;
    private volatile InputStream fromApp;
    private volatile OutputStream toApp;

    public StandInMeter(String address, String serialNumber) {
        this.address = address;
        this.serialNumber = serialNumber;
    }

    public void addReading(Reading reading) {
        readings.add(0, reading);
    }

    public synchronized Date getClock() {
        return clock.getTime();
    }

    /**
     * Makes the meter a bonded classic device of the adapter, the way pairing in the phone's
     * settings leaves it.
     */
    public BluetoothDevice pair(BluetoothAdapter adapter) {
        this.adapter = adapter;
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(NAME);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        HashSet<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return device;
    }

    /**
     * Switches the meter on: it takes the far end of the serial-port socket to it and answers
     * what comes in until stop.
     */
    public void start() throws IOException {
        ShadowBluetoothDevice.reset();
        link();
        running = true;
        switchedOn.add(this);
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                serve();
            }
        }, "stand-in meter");
        worker.setDaemon(true);
        worker.start();
        Thread advertiser = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    if (!shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty()) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                advertise();
                            }
                        });
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "stand-in meter advertising");
        advertiser.setDaemon(true);
        advertiser.start();
    }

    private void advertise() {
        ScanResult result = new ScanResult(device, null, -60, SystemClock.elapsedRealtimeNanos());
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(adapter.getBluetoothLeScanner()).getActiveScans()) {
            ScanCallback callback = scan.scanCallback();
            if (callback != null) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** Whether the app holds a link open to a meter switched on: it is talking to the meter. */
    public static boolean answering() {
        for (StandInMeter meter : switchedOn) {
            if (meter.socket.isConnected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Connects to the phone, as the meter does to a phone that listens for it: the app takes the link from the server
     * socket it waits on. False when no app listens.
     */
    public boolean connectToPhone() throws IOException {
        BluetoothSocket link = AppHost.connect(device);
        if (link == null) {
            return false;
        }
        // the meter's end is open until the app closes the link
        link.connect();
        ShadowBluetoothSocket shadow = shadowOf(link);
        fromApp = shadow.getOutputStreamSink();
        toApp = shadow.getInputStreamFeeder();
        linked = false;
        listened = true;
        socket = link;
        return true;
    }

    public void stop() {
        running = false;
        switchedOn.remove(this);
        try {
            toApp.close();
            fromApp.close();
        } catch (IOException e) {
            // already closed
        }
        worker.interrupt();
    }

    /** Takes the far end of the serial-port socket that Robolectric hands out for the meter. */
    private void link() throws IOException {
        socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
        ShadowBluetoothSocket shadow = shadowOf(socket);
        fromApp = shadow.getOutputStreamSink();
        toApp = shadow.getInputStreamFeeder();
        linked = false;
        listened = false;
    }

    private void serve() {
        while (running) {
            try {
                if (fromApp.available() == 0) {
                    // Robolectric hands every device one socket, which stays closed once the app has closed
                    // it: the meter then takes a new one, unless another meter switched on has done so; a link the
                    // meter made ends and it waits on its own socket again
                    if (linked && !socket.isConnected() && listened) {
                        link();
                    } else if (linked && !socket.isConnected()
                            && device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID) == socket) {
                        ShadowBluetoothDevice.reset();
                        link();
                    }
                    linked |= socket.isConnected();
                    pause();
                    continue;
                }
                int first = fromApp.read();
                if (first < 0) {
                    return;
                }
                if (first != START) {
                    continue;
                }
                int cmd = fromApp.read();
                // the body-composition requests (0x71, 0x77) are one byte shorter
                int length = (cmd == 0x71 || cmd == 0x77) ? 7 : 8;
                int[] frame = new int[length];
                frame[0] = first;
                frame[1] = cmd;
                for (int i = 2; i < length; i++) {
                    frame[i] = fromApp.read();
                }
                int[] reply = answer(frame);
                if (reply != null) {
                    byte[] bytes = new byte[reply.length];
                    for (int i = 0; i < reply.length; i++) {
                        bytes[i] = (byte) reply[i];
                    }
                    send(bytes);
                }
            } catch (IOException e) {
                // stop closed the link
                pause();
            }
        }
    }

    /** Sends a reply, waiting while the pipe still counts the app's last (ended) reading thread as its reader. */
    private void send(byte[] bytes) throws IOException {
        while (true) {
            try {
                toApp.write(bytes);
                toApp.flush();
                return;
            } catch (IOException e) {
                if (!running) {
                    throw e;
                }
                pause();
            }
        }
    }

    private static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static int sum(int[] frame, int end) {
        int sum = 0;
        for (int i = 0; i < end; i++) {
            sum += frame[i];
        }
        return sum & 0xFF;
    }

    /**
     * The reply to one request frame, or null when the meter stays silent.
     */
    int[] answer(int[] frame) {
        int last = frame.length - 1;
        if (frame[last] != sum(frame, last) || frame[last - 1] != STOP) {
            return null;
        }
        switch (frame[1]) {
            case 0x22:
                return reply(0x22, 0, 0, modelCode & 0xFF, modelCode >> 8);
            case 0x24:
                return reply(0x24, modelCode & 0xFF, modelCode >> 8, 1, users);
            case 0x27:
                return serialPart(8);
            case 0x28:
                return serialPart(0);
            case 0x2B:
                return memory();
            case 0x25:
                return readingTime(frame[2] | frame[3] << 8);
            case 0x26:
                return readingValue(frame[2] | frame[3] << 8);
            case 0x33:
                return setClock(frame);
            default:
                return null;
        }
    }

    private static int[] reply(int cmd, int b2, int b3, int b4, int b5) {
        int[] reply = {START, cmd, b2 & 0xFF, b3 & 0xFF, b4 & 0xFF, b5 & 0xFF, STOP, 0};
        reply[7] = sum(reply, 7);
        return reply;
    }

    /** Four bytes of the 16-hex-digit serial number, starting at digit from, lowest byte first. */
    private int[] serialPart(int from) {
        int[] b = new int[4];
        for (int i = 0; i < 4; i++) {
            b[3 - i] = Integer.parseInt(serialNumber.substring(from + 2 * i, from + 2 * i + 2), 16);
        }
        return reply(from == 8 ? 0x27 : 0x28, b[0], b[1], b[2], b[3]);
    }

    private int[] memory() {
        int count = readings.size();
        int newest = count == 0 ? 0 : count - 1;
        return reply(0x2B, count, count >> 8, newest, newest >> 8);
    }

    private int[] readingTime(int index) {
        if (index >= readings.size()) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(readings.get(index).time);
        int month = c.get(Calendar.MONTH) + 1;
        int b2 = c.get(Calendar.DAY_OF_MONTH) | (month & 0x07) << 5;
        int b3 = (c.get(Calendar.YEAR) - 2000) << 1 | month >> 3;
        return reply(0x25, b2, b3, c.get(Calendar.MINUTE), c.get(Calendar.HOUR_OF_DAY));
    }

    private int[] readingValue(int index) {
        if (index >= readings.size()) {
            return null;
        }
        Reading r = readings.get(index);
        // ambient temperature 23 degrees
        return reply(0x26, r.value, r.value >> 8, 23, r.meal << 6 | r.kind << 2);
    }

    private synchronized int[] setClock(int[] frame) {
        int month = (frame[2] >> 5) | (frame[3] & 0x01) << 3;
        clock.set((frame[3] >> 1) + 2000, month - 1, frame[2] & 0x1F, frame[5], frame[4], 0);
        clock.set(Calendar.MILLISECOND, 0);
        return reply(0x33, frame[2], frame[3], frame[4], frame[5]);
    }
}
