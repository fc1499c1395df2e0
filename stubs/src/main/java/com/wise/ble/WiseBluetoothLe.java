package com.wise.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the vendor's BLE library entry point (com.wise.ble.WiseBluetoothLe, served by no
 * registry). Written from the app's calls, it hands on to Android's android.bluetooth API: one GATT
 * client per device address, blocking calls with bounded waits, notifications handed to
 * mBleCallBack.
 */
public class WiseBluetoothLe {

    /** The state OnWiseBluetoothState reports when a device's link drops. */
    public static final int STATE_DISCONNECTED = 3;

    private static final long CONNECT_TIMEOUT_MS = 10000;
    private static final long WRITE_TIMEOUT_MS = 2000;
    private static final long RECEIVE_TIMEOUT_MS = 2000;
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static WiseBluetoothLe instance;

    /**
     * Told of each dropped link and each notification, from Bluetooth's own threads.
     */
    public OnWiseBluetoothCallBack mBleCallBack;

    private Context context;
    private volatile int sendDataLenMax = 20;
    private final Map<String, Link> links = new ConcurrentHashMap<>();

    public interface OnWiseBluetoothCallBack {
        void OnWiseBluetoothState(String address, int state);

        void OnReceiveData(String address, WiseCharacteristic characteristic, byte[] data);
    }

    public static synchronized WiseBluetoothLe getInstance() {
        if (instance == null) {
            instance = new WiseBluetoothLe();
        }
        return instance;
    }

    /**
     * Starts the library for an application; links of an earlier start are forgotten.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        links.clear();
        mBleCallBack = null;
    }

    public boolean isBleSupported() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * True when the phone has a local Bluetooth adapter.
     */
    public boolean connectLocalDevice() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public boolean isOpened() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Writes are split into chunks of at most this many bytes.
     */
    public void setSendDataLenMax(int sendDataLenMax) {
        this.sendDataLenMax = sendDataLenMax;
    }

    /**
     * Blocks until the device is connected and its services are found, or a wait runs out.
     */
    public boolean connectDevice(String address) {
        if (isConnected(address)) {
            return true;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        Link link = new Link(address);
        links.put(address, link);
        link.gatt = adapter.getRemoteDevice(address).connectGatt(context, false, link);
        if (link.gatt != null && take(link.connections, CONNECT_TIMEOUT_MS)
                && link.gatt.discoverServices() && take(link.discoveries, CONNECT_TIMEOUT_MS)
                && links.get(address) == link) {
            link.ready = true;
            return true;
        }
        links.remove(address, link);
        drop(link);
        return false;
    }

    /**
     * Turns notifications on for the characteristic and writes its client configuration
     * descriptor (0x2902); blocks until the write is confirmed.
     */
    public boolean openNotify(String address, WiseCharacteristic characteristic) {
        Link link = readyLink(address);
        BluetoothGattCharacteristic gattCharacteristic = link == null ? null : link.find(characteristic);
        if (gattCharacteristic == null || !link.gatt.setCharacteristicNotification(gattCharacteristic, true)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            return false;
        }
        synchronized (link) {
            link.descriptorWrites.clear();
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            return link.gatt.writeDescriptor(descriptor) && take(link.descriptorWrites, WRITE_TIMEOUT_MS);
        }
    }

    /**
     * Writes data in chunks of at most the send length, each confirmed before the next.
     */
    public boolean sendData(String address, WiseCharacteristic characteristic, byte[] data) {
        Link link = readyLink(address);
        BluetoothGattCharacteristic gattCharacteristic = link == null ? null : link.find(characteristic);
        if (gattCharacteristic == null) {
            return false;
        }
        synchronized (link) {
            int chunkLength = Math.max(1, sendDataLenMax);
            for (int start = 0; start < data.length; start += chunkLength) {
                link.writes.clear();
                gattCharacteristic.setValue(Arrays.copyOfRange(data, start, Math.min(data.length, start + chunkLength)));
                if (!link.gatt.writeCharacteristic(gattCharacteristic) || !take(link.writes, WRITE_TIMEOUT_MS)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Writes data, then returns the device's next notification on receive, or null when none
     * comes in time. The wait is armed before the write, since a reply can come during it.
     */
    public byte[] sendReceive(String address, WiseCharacteristic send, WiseCharacteristic receive, byte[] data) {
        Link link = readyLink(address);
        if (link == null) {
            return null;
        }
        BlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
        link.replyOn = receive;
        link.replies = replies;
        try {
            if (!sendData(address, send, data)) {
                return null;
            }
            return replies.poll(RECEIVE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            link.replies = null;
        }
    }

    public boolean isConnected(String address) {
        return readyLink(address) != null;
    }

    /**
     * Drops the link; a link that was up is reported as STATE_DISCONNECTED.
     */
    public void disconnectDevice(String address) {
        Link link = address == null ? null : links.remove(address);
        if (link != null) {
            drop(link);
        }
    }

    /**
     * Closes a link already taken out of the map; one that was up is reported as
     * STATE_DISCONNECTED.
     */
    private void drop(Link link) {
        boolean wasReady = link.ready;
        link.ready = false;
        if (link.gatt != null) {
            link.gatt.disconnect();
            link.gatt.close();
        }
        if (wasReady) {
            reportState(link.address, STATE_DISCONNECTED);
        }
    }

    private Link readyLink(String address) {
        Link link = address == null ? null : links.get(address);
        return link != null && link.ready ? link : null;
    }

    private void reportState(String address, int state) {
        OnWiseBluetoothCallBack callBack = mBleCallBack;
        if (callBack != null) {
            callBack.OnWiseBluetoothState(address, state);
        }
    }

    private static boolean take(BlockingQueue<Boolean> events, long timeoutMs) {
        try {
            Boolean ok = events.poll(timeoutMs, TimeUnit.MILLISECONDS);
            return ok != null && ok;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * One device's GATT client and the events its callback hands to the waiting calls.
     */
    private class Link extends BluetoothGattCallback {
        final String address;
        volatile BluetoothGatt gatt;
        volatile boolean ready;
        volatile WiseCharacteristic replyOn;
        volatile BlockingQueue<byte[]> replies;
        final BlockingQueue<Boolean> connections = new LinkedBlockingQueue<>();
        final BlockingQueue<Boolean> discoveries = new LinkedBlockingQueue<>();
        final BlockingQueue<Boolean> writes = new LinkedBlockingQueue<>();
        final BlockingQueue<Boolean> descriptorWrites = new LinkedBlockingQueue<>();

        Link(String address) {
            this.address = address;
        }

        BluetoothGattCharacteristic find(WiseCharacteristic characteristic) {
            BluetoothGattService service = gatt.getService(characteristic.getServiceUuid());
            return service == null ? null : service.getCharacteristic(characteristic.getCharacteristicUuid());
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            boolean connected = status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED;
            connections.offer(connected);
            if (!connected && links.remove(address, this)) {
                drop(this);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            discoveries.offer(status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            writes.offer(status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            descriptorWrites.offer(status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            WiseCharacteristic expected = replyOn;
            BlockingQueue<byte[]> waiting = replies;
            if (waiting != null && expected != null
                    && expected.getCharacteristicUuid().equals(characteristic.getUuid())
                    && expected.getServiceUuid().equals(characteristic.getService().getUuid())) {
                waiting.offer(value);
            }
            OnWiseBluetoothCallBack callBack = mBleCallBack;
            if (callBack != null) {
                callBack.OnReceiveData(address, new WiseCharacteristic(characteristic.getService().getUuid().toString(),
                        characteristic.getUuid().toString()), value);
            }
        }
    }
}
