package com.quameria.widersonic;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

/**
 * Stands in for one hearing earpiece (a device) in runs and tests only, on Robolectric's Bluetooth
 * shadows: it advertises, accepts a GATT connection and offers BleConfig's service, remembers
 * what it is written (mode 0x0B-0x0E, volume 16+level, band base+level), answers 0x06 with its
 * 7-byte state (bands 0-4, voice, mode) and 0x07 with its 1-byte power, and can drop the link.
 */
public class Earpiece {
    /** An accepted advertisement whose devices take 20-byte writes. */
    public static final byte[] RECORD_20 = {0x02, 0x01, 0x06, 0x03, 0x03, 0x58, 0x69};
    /** The two other accepted advertisements (160-byte writes). */
    public static final byte[] RECORD_160_A = {0x02, 0x01, 0x06, 0x09, 0x03, 0x58, 0x69, 0x0A, 0x18, 0x0F, 0x18, 0x00, 0x18};
    public static final byte[] RECORD_160_B = {0x02, 0x01, 0x06, 0x09, 0x03, 0x59, 0x69, 0x0A, 0x18, 0x0F, 0x18, 0x00, 0x18};

    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** The band commands' high nibbles, in the order of the state's bands 0-4. */
    private static final int[] BAND_BASES = {0x20, 0x30, 0x70, 0x50, 0x60};

    public final BluetoothDevice device;
    /** Bands 0-4, voice, mode, as 0x06 reports them. */
    public final byte[] state = {0x27, 0x37, 0x77, 0x57, 0x67, 0x17, 0x0B};
    public int power = 80;
    public boolean reachable = true;
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private BluetoothGattCharacteristic receive;

    public Earpiece(String address, String name) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt newGatt) {
                accept(newGatt);
            }
        });
    }

    /** Sends the advertisement to scans running now and to those started later. */
    public void advertise(byte[] record) {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0L);
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Every byte written to it so far. */
    public synchronized byte[] written() {
        return written.toByteArray();
    }

    /** The link drops, as when the earpiece goes out of reach. */
    public void drop() {
        phone.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }

    private void accept(final BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        final BluetoothGattCallback callback = shadow.getGattCallback();
        if (!reachable) {
            callback.onConnectionStateChange(newGatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            return;
        }
        BluetoothGattService service = new BluetoothGattService(BleConfig.Ble_Data_Send_Service.getServiceUuid(),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BleConfig.Ble_Data_Send_Service.getCharacteristicUuid(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BleConfig.Ble_Data_Receive_Service.getCharacteristicUuid(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        gatt = newGatt;
        phone = callback;
        receive = notify;
        // Sees each write the phone makes, after the phone's own callback has heard of it.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                callback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                callback.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                callback.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                callback.onCharacteristicWrite(g, characteristic, status);
                for (byte command : characteristic.getValue()) {
                    handle(command);
                }
            }
        });
        callback.onConnectionStateChange(newGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    private void handle(byte command) {
        synchronized (this) {
            written.write(command);
        }
        int value = command & 0xff;
        if (value == 0x06) {
            notifyPhone(state.clone());
        } else if (value == 0x07) {
            notifyPhone(new byte[]{(byte) power});
        } else if (value >= 0x0B && value <= 0x0E) {
            state[6] = command;
        } else if ((value & 0xf0) == 0x10) {
            state[5] = command;
        } else {
            for (int band = 0; band < BAND_BASES.length; band++) {
                if ((value & 0xf0) == BAND_BASES[band]) {
                    state[band] = command;
                }
            }
        }
    }

    private void notifyPhone(byte[] value) {
        receive.setValue(value);
        phone.onCharacteristicChanged(gatt, receive, value);
    }
}
