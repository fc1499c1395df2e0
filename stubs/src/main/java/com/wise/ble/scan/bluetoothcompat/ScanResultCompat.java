package com.wise.ble.scan.bluetoothcompat;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

/**
 * Stands in for the vendor library's ScanResultCompat (com.wise.ble, served by no registry): one
 * advertisement seen by a scan, wrapping Android's ScanResult.
 */
public class ScanResultCompat {
    private final ScanResult result;

    public ScanResultCompat(ScanResult result) {
        this.result = result;
    }

    public BluetoothDevice getDevice() {
        return result.getDevice();
    }

    public int getRssi() {
        return result.getRssi();
    }

    public ScanRecord getScanRecord() {
        return result.getScanRecord();
    }
}
