package com.wise.ble.scan.bluetoothcompat;

import java.util.List;

/**
 * Stands in for the vendor library's ScanCallbackCompat (com.wise.ble, served by no registry):
 * what a scan reports, on the main thread. Failure codes are Android's ScanCallback codes, and
 * before a scan starts BluetoothScanManager reports SCAN_FAILED_NO_LOCATION_PERMISSION or
 * SCAN_FAILED_LOCATION_CLOSE.
 */
public abstract class ScanCallbackCompat {
    public static final int SCAN_FAILED_NO_LOCATION_PERMISSION = 5;
    public static final int SCAN_FAILED_LOCATION_CLOSE = 6;

    public void onScanResult(int callbackType, ScanResultCompat result) {
    }

    public void onBatchScanResults(List<ScanResultCompat> results) {
    }

    public void onScanFailed(int errorCode) {
    }
}
