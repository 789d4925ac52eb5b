/*
 * STAND-IN: the robot lawn mower, a device stand-in for the tests and the start command. It is
 * not the real mower's firmware: it speaks the app's frame protocol (the frames its pages build and parse) through
 * Robolectric's Bluetooth shadows. It is in range before the phone scans, accepts the GATT
 * connection, reassembles the frames the app writes, keeps a small state and answers from it.
 */
package com.zennora.dayeapp.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The mower. Switch it on before the app scans; it answers every frame by posting one task per
 * reply to the main looper, so a run idles the main looper to see the answers.
 */
public class StandInMower {
    public static final UUID SERVICE = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
    public static final UUID CHARACTERISTIC = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
    public static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final byte[] OK = bytes(0x4f, 0x4b);
    public static final byte[] ERROR = bytes(0x45, 0x4f, 0x52, 0x52, 0x4f, 0x52);
    public static final byte[] DONE = bytes(0xff, 0xff);
    private static final int PROPERTIES = BluetoothGattCharacteristic.PROPERTY_WRITE
            | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    private static final int PERMISSIONS = BluetoothGattCharacteristic.PERMISSION_READ
            | BluetoothGattCharacteristic.PERMISSION_WRITE;

    // ---- The mower's state: read or set it freely from a run. ----
    public int[] pin = {1, 2, 3, 4};
    public boolean partitions = false;
    public int battery = 80;
    public boolean inStation = true;
    /** d4..d7 of reply 80: d4 = model (0..5), d5 = "version two" (4 = motor update), d6, d7. */
    public int[] firmware = {1, 2, 7, 3};
    /** 1 mowing, 3 along boundary, 20 stopped. */
    public int workState = 20;
    public int language = 0;
    /** The 14 data bytes of the last 04 and 05 frames (answered as 84 and 85). */
    public byte[] workTime1 = new byte[14];
    public byte[] workTime2 = new byte[14];
    public int rain = 1;
    public int pause = 0;
    public int sound = 1;
    /** d0 %, d1..d3 size digits, d4 %, d5..d7 size digits (command 0d, reply 8d). */
    public byte[] areas = new byte[8];
    /** Year, month, day, hour, minute, second of the last alert, and its code letter. */
    public int[] alertTime = {2024, 5, 17, 9, 7, 30};
    public char alertCode = 'R';
    public long walkSeconds = 90061;
    public long bladeSeconds = 3600;
    public long workSeconds = 7200;
    public long bladeUseSeconds = 1800;
    /** As command 02: year/100, year%100, month, day, hour, minute. */
    public int[] clock = {20, 24, 5, 17, 10, 30};
    /** The MTU the app asked for on this link. */
    public int mtu;
    /** Answer the next n firmware frames with the error even when their CRC8 holds. */
    public int rejectFirmwareFrames = 0;
    /** False: the PIN query (0c) goes unanswered for now, as from a slow mower. */
    public boolean answersPinQuery = true;

    // ---- What the mower received and sent. ----
    private final List<byte[]> frames = new ArrayList<>();
    private final List<byte[]> sent = new ArrayList<>();
    private final List<Integer> driveCodes = new ArrayList<>();
    private final List<Integer> firmwareNumbers = new ArrayList<>();
    private final List<byte[]> handshakes = new ArrayList<>();

    private final String address;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream rx = new ByteArrayOutputStream();
    private final ArrayDeque<byte[]> pending = new ArrayDeque<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private volatile boolean notifying;

    private StandInMower(String address, String name, int rssi) {
        this.address = address;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
        // The adapter hands out its scanner only while on; it keeps the same one afterwards.
        boolean wasOn = adapter.isEnabled();
        shadowAdapter.setEnabled(true);
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        shadowAdapter.setEnabled(wasOn);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        shadowOf(scanner).addScanResult(new ScanResult(device, null, rssi, 0));
    }

    /** "Robot Mower 1" at 00:11:22:33:44:55, in range. */
    public static StandInMower switchOn() {
        return switchOn("00:11:22:33:44:55", "Robot Mower 1");
    }

    public static StandInMower switchOn(String mac, String name) {
        return switchOn(mac, name, -50);
    }

    /** A mower in range (stored scan result) before the phone scans. */
    public static StandInMower switchOn(String mac, String name, int rssi) {
        return new StandInMower(mac, name, rssi);
    }

    public String getAddress() {
        return address;
    }

    public void setModel(int model) {
        firmware[0] = model;
    }

    public synchronized boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** True once the app wrote the CCC descriptor to enable notifications. */
    public boolean isNotifying() {
        return notifying;
    }

    /** The link breaks: the app gets onConnectionStateChange(DISCONNECTED) now, on this thread. */
    public void dropLink() {
        BluetoothGatt g;
        synchronized (this) {
            g = gatt;
            notifying = false;
        }
        if (g != null && shadowOf(g).isConnected()) {
            shadowOf(g).notifyDisconnection(address);
        }
    }

    // ---- Received frames (whole, reassembled) and sent notifications, as copies. ----
    public synchronized List<byte[]> frames() {
        return new ArrayList<>(frames);
    }

    /** The received command frames (44 59 4d cmd ...) with this command byte. */
    public synchronized List<byte[]> commands(int cmd) {
        List<byte[]> list = new ArrayList<>();
        for (byte[] f : frames) {
            if ((f[0] & 0xff) == 0x44 && (f[3] & 0xff) == cmd) {
                list.add(f);
            }
        }
        return list;
    }

    /** The last received command frame with this command byte, or null. */
    public byte[] lastCommand(int cmd) {
        List<byte[]> list = commands(cmd);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    public synchronized List<byte[]> sent() {
        return new ArrayList<>(sent);
    }

    /** d0 of every 08 frame: 1 ahead, 2 back, 3 left, 4 right, 5 halt, 6/7 blade on/off, 8 force stop. */
    public synchronized List<Integer> driveCodes() {
        return new ArrayList<>(driveCodes);
    }

    public synchronized List<Integer> firmwareNumbers() {
        return new ArrayList<>(firmwareNumbers);
    }

    /** The 5-byte motor handshake answers (54 44 ...) the app sent. */
    public synchronized List<byte[]> handshakes() {
        return new ArrayList<>(handshakes);
    }

    // ---- Sending. ----

    /** A 22-byte reply: 44 59 4d cmd d0..d13 and the tail 16 06 ff 0a. */
    public static byte[] reply(int cmd, int... data) {
        byte[] r = bytes(0x44, 0x59, 0x4d, cmd, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0x16, 0x06, 0xff, 0x0a);
        for (int i = 0; i < data.length && i < 14; i++) {
            r[4 + i] = (byte) data[i];
        }
        return r;
    }

    public static byte[] reply(int cmd, byte[] data) {
        int[] d = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            d[i] = data[i];
        }
        return reply(cmd, d);
    }

    public static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    /**
     * Notifies the app with this whole value: one task posted to the main looper, which calls the
     * app's onCharacteristicChanged with a new characteristic holding the value. Nothing is sent
     * unless connected with notifications enabled.
     */
    public synchronized void push(byte... value) {
        if (!isConnected() || !notifying) {
            return;
        }
        final BluetoothGatt g = gatt;
        final BluetoothGattCallback cb = app;
        final byte[] v = value.clone();
        sent.add(v);
        main.post(() -> {
            if (g != currentGatt() || !shadowOf(g).isConnected()) {
                return;
            }
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(CHARACTERISTIC, PROPERTIES, PERMISSIONS);
            new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).addCharacteristic(c);
            c.setValue(v.clone());
            cb.onCharacteristicChanged(g, c);
        });
    }

    private synchronized BluetoothGatt currentGatt() {
        return gatt;
    }

    /** CRC-8/MAXIM: reflected polynomial 0x31 (0x8C shifting right), initial value 0. */
    public static int crc8(byte[] b, int from, int length) {
        int crc = 0;
        for (int i = from; i < from + length; i++) {
            crc ^= b[i] & 0xff;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8c : crc >>> 1;
            }
        }
        return crc;
    }

    // ---- The connection: runs inside the app's connectGatt, the app's callback is already set. ----
    private void accept(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(CHARACTERISTIC, PROPERTIES, PERMISSIONS);
        ch.addDescriptor(new BluetoothGattDescriptor(CCC, PERMISSIONS));
        service.addCharacteristic(ch);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(ch);
        synchronized (this) {
            gatt = newGatt;
            app = shadow.getGattCallback();
            rx.reset();
            pending.clear();
            notifying = false;
        }
        shadow.setGattCallback(new Link(app));
        // Connected a moment later, as a real link: after connectGatt has returned to the app.
        main.post(() -> {
            if (newGatt == currentGatt() && !shadow.isClosed()) {
                shadow.notifyConnection(address);
            }
        });
    }

    /** Sits between Robolectric and the app's callback: sees writes, forwards what the app uses. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            receive(c.getValue());                  // first keep the packet,
            app.onCharacteristicWrite(g, c, status); // then the app (may write the next packet),
            handlePending();                        // then answer the completed frames, in order.
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (CCC.equals(d.getUuid())) {
                byte[] v = d.getValue();
                notifying = v != null && v.length > 0 && v[0] != 0;
            }
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState != BluetoothProfile.STATE_CONNECTED) {
                notifying = false;
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            StandInMower.this.mtu = mtu;
            app.onMtuChanged(g, mtu, status);
        }

    }

    // ---- Receiving: reassemble the 20-byte packets into frames. ----
    private synchronized void receive(byte[] packet) {
        if (packet == null) {
            return;
        }
        rx.write(packet, 0, packet.length);
        byte[] buf = rx.toByteArray();
        int start = 0;
        while (start < buf.length) {
            int need = frameLength(buf, start);
            if (need < 0) {            // not a frame start: drop the buffer
                start = buf.length;
            } else if (need == 0 || buf.length - start < need) {
                break;                 // wait for more packets
            } else {
                byte[] frame = Arrays.copyOfRange(buf, start, start + need);
                frames.add(frame);
                pending.add(frame);
                start += need;
            }
        }
        rx.reset();
        rx.write(buf, start, buf.length - start);
    }

    /** Whole length of the frame starting at s; 0 = header incomplete, -1 = unknown. */
    private int frameLength(byte[] b, int s) {
        int n = b.length - s;
        switch (b[s] & 0xff) {
            case 0x44:                 // command: 44 59 4d cmd ..., 24 bytes
                if ((n > 1 && b[s + 1] != 0x59) || (n > 2 && b[s + 2] != 0x4d)) {
                    return -1;
                }
                return 24;
            case 0x54:                 // motor handshake answer: 54 44 xx 05 crc
                return n > 1 && b[s + 1] != 0x44 ? -1 : 5;
            case 0x23:
            case 0x47:
            case 0x4c:
            case 0x52:                 // firmware: marker, number (1 or 2), marker, len lo, hi, data, crc
                int header = firmwareHeader();
                if (n < header) {
                    return 0;
                }
                return header + ((b[s + header - 2] & 0xff) | (b[s + header - 1] & 0xff) << 8) + 1;
            default:
                return -1;
        }
    }

    private int firmwareHeader() {
        return firmware[1] == 4 ? 6 : 5;
    }

    private void handlePending() {
        while (true) {
            byte[] frame;
            synchronized (this) {
                frame = pending.poll();
            }
            if (frame == null) {
                return;
            }
            handle(frame);
        }
    }

    // ---- Answering: one reply per frame type the app sends. ----
    private synchronized void handle(byte[] f) {
        int first = f[0] & 0xff;
        if (first == 0x44) {
            command(f[3] & 0xff, f);
        } else if (first == 0x54) {
            handshakes.add(f);
        } else {
            firmwareFrame(f);
        }
    }

    private static int d(byte[] f, int i) {
        return f[4 + i] & 0xff;
    }

    private void command(int cmd, byte[] f) {
        switch (cmd) {
            case 0x00:
                push(reply(0x80, battery, 0, 0, inStation ? 1 : 0,
                        firmware[0], firmware[1], firmware[2], firmware[3], workState));
                break;
            case 0x01:
                if (d(f, 0) == 0x00 || d(f, 0) == 0x02) {
                    inStation = false;
                    workState = 1;
                } else if (d(f, 0) == 0x01) {
                    workState = 20;
                } else if (d(f, 0) == 0x03) {
                    inStation = true;
                }
                break;
            case 0x02:
                for (int i = 0; i < 6; i++) {
                    clock[i] = d(f, i);
                }
                break;
            case 0x03:
                language = d(f, 0);
                break;
            case 0x04:
                workTime1 = Arrays.copyOfRange(f, 4, 18);
                break;
            case 0x05:
                workTime2 = Arrays.copyOfRange(f, 4, 18);
                break;
            case 0x06:
                if (d(f, 0) == pin[0] && d(f, 1) == pin[1] && d(f, 2) == pin[2] && d(f, 3) == pin[3]) {
                    pin = new int[]{d(f, 4), d(f, 5), d(f, 6), d(f, 7)};
                    push(reply(0x86, 0, 0, 0, 0, pin[0], pin[1], pin[2], pin[3]));
                } else {
                    push(reply(0x86, 1));
                }
                break;
            case 0x08:
                driveCodes.add(d(f, 0));
                break;
            case 0x09:
                rain = d(f, 0);
                pause = d(f, 1);
                sound = d(f, 2);
                break;
            case 0x0c:
                if (answersPinQuery) {
                    push(reply(0x8c, pin[0], pin[1], pin[2], pin[3], partitions ? 1 : 0));
                }
                break;
            case 0x0d:
                areas = Arrays.copyOfRange(f, 4, 12);
                break;
            case 0x12:
                push(reply(0x82, clock));
                break;
            case 0x13:
                push(reply(0x83, language));
                break;
            case 0x14:
                push(reply(0x84, workTime1));
                push(reply(0x85, workTime2));
                break;
            case 0x19:
                push(reply(0x89, rain, pause, sound));
                break;
            case 0x1d:
                push(reply(0x8d, areas));
                break;
            case 0x1e:
                if (d(f, 0) == 0x01) {
                    int[] t = alertTime;
                    push(reply(0x8e, t[0] >> 8, t[0], t[1], t[2], t[3], t[4], t[5], alertCode));
                }
                break;
            case 0x1f:
                if (d(f, 0) == 0x01) {
                    walkSeconds = 0;
                    bladeSeconds = 0;
                    workSeconds = 0;
                    bladeUseSeconds = 0;
                }
                if (d(f, 0) <= 0x01) {
                    push(reply(0x8f, concat(be4(walkSeconds), be4(bladeSeconds), be4(workSeconds))));
                    push(reply(0x7f, be4(bladeUseSeconds)));
                }
                break;
            default:
                break;
        }
    }

    private void firmwareFrame(byte[] f) {
        boolean motor = firmware[1] == 4;
        int header = firmwareHeader();
        int marker = f[0] & 0xff;
        int number = motor ? (f[1] & 0xff) | (f[2] & 0xff) << 8 : f[1] & 0xff;
        firmwareNumbers.add(number);
        boolean good = f[header - 3] == f[0]
                && crc8(f, header, f.length - header - 1) == (f[f.length - 1] & 0xff);
        if (good && rejectFirmwareFrames > 0) {
            rejectFirmwareFrames--;
            good = false;
        }
        if (!good) {
            push(ERROR);
        } else if (motor && marker == 0x52 && number == 0) {
            push(bytes(0x05, 0xff, 0xff));   // the motor update's end: last file, last frame
        } else {
            push(OK);
            if (number == 0 && !motor) {
                push(DONE);
            }
        }
    }

    private static int[] be4(long v) {
        return new int[]{(int) (v >> 24), (int) (v >> 16), (int) (v >> 8), (int) v};
    }

    private static int[] concat(int[]... parts) {
        int[] all = new int[0];
        for (int[] p : parts) {
            int old = all.length;
            all = Arrays.copyOf(all, old + p.length);
            System.arraycopy(p, 0, all, old, p.length);
        }
        return all;
    }
}
