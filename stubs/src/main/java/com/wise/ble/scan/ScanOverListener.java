package com.wise.ble.scan;

/**
 * Stands in for the vendor library's ScanOverListener (com.wise.ble, served by no registry): told
 * when one scan of a cycle has ended and its pause has passed, just before the next scan starts.
 */
public interface ScanOverListener {
    void onScanOver();
}
