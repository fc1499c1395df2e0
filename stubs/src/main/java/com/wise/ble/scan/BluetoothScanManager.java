package com.wise.ble.scan;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.wise.ble.scan.bluetoothcompat.ScanCallbackCompat;
import com.wise.ble.scan.bluetoothcompat.ScanResultCompat;

/**
 * Stands in for the vendor library's BluetoothScanManager (com.wise.ble, served by no registry):
 * scans in a cycle on Android's BluetoothLeScanner: scan for the scan period, stop, pause for the
 * between-period, tell the ScanOverListener, scan again, until stopCycleScan.
 */
public class BluetoothScanManager {
    private static BluetoothScanManager instance;
    private static BleParamsOptions bleParamsOptions = new BleParamsOptions.Builder().build();

    private Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ScanCallbackCompat scanCallbackCompat;
    private ScanOverListener scanOverListener;
    private BluetoothLeScanner scanner;
    private boolean pauseScanning;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (scanCallbackCompat != null) {
                scanCallbackCompat.onScanResult(callbackType, new ScanResultCompat(result));
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            stopCycleScan();
            if (scanCallbackCompat != null) {
                scanCallbackCompat.onScanFailed(errorCode);
            }
        }
    };

    private final Runnable endScan = new Runnable() {
        @Override
        public void run() {
            stopScanner();
            pauseScanning = true;
            handler.postDelayed(nextScan, bleParamsOptions.getForegroundBetweenScanPeriod());
        }
    };

    private final Runnable nextScan = new Runnable() {
        @Override
        public void run() {
            pauseScanning = false;
            if (scanOverListener != null) {
                scanOverListener.onScanOver();
            }
            startScanner();
        }
    };

    /**
     * The one manager, now working for the given context's application.
     */
    public static synchronized BluetoothScanManager getInstance(Context context) {
        if (instance == null) {
            instance = new BluetoothScanManager();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    public static void setBleParamsOptions(BleParamsOptions options) {
        bleParamsOptions = options;
    }

    public void setScanCallbackCompat(ScanCallbackCompat scanCallbackCompat) {
        this.scanCallbackCompat = scanCallbackCompat;
    }

    public void setScanOverListener(ScanOverListener scanOverListener) {
        this.scanOverListener = scanOverListener;
    }

    /**
     * Starts a new cycle at once. A missing scan permission or a closed location service is
     * reported through onScanFailed instead, once the main thread
     * runs again.
     */
    public void startScanNow() {
        stopCycleScan();
        final int failure = !hasScanPermission() ? ScanCallbackCompat.SCAN_FAILED_NO_LOCATION_PERMISSION
                : !isLocationEnabled() ? ScanCallbackCompat.SCAN_FAILED_LOCATION_CLOSE : 0;
        if (failure == 0) {
            startScanner();
            return;
        }
        // Reported later on the main thread, as Android reports its own scan failures.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (scanCallbackCompat != null) {
                    scanCallbackCompat.onScanFailed(failure);
                }
            }
        });
    }

    public void stopCycleScan() {
        handler.removeCallbacks(endScan);
        handler.removeCallbacks(nextScan);
        pauseScanning = false;
        stopScanner();
    }

    /**
     * True during the pause between two scans of a cycle.
     */
    public boolean isPauseScanning() {
        return pauseScanning;
    }

    private void startScanner() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        handler.postDelayed(endScan, bleParamsOptions.getBackgroundScanPeriod());
        scanner.startScan(scanCallback);
    }

    private void stopScanner() {
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
        }
    }

    private boolean hasScanPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return granted(Manifest.permission.BLUETOOTH_SCAN);
        }
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || granted(Manifest.permission.ACCESS_FINE_LOCATION)
                || granted(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private boolean granted(String permission) {
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean isLocationEnabled() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return locationManager.isLocationEnabled();
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
