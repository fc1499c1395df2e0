package com.quameria.widersonic;

import com.wise.ble.WiseCharacteristic;

/**
 * The earpieces' GATT service (16-bit UUID 0x6958, the one their advertisements name) and the two
 * characteristics in it: commands are written to the send one, replies arrive as notifications on
 * the receive one.
 */
public class BleConfig {
    private static final String SERVICE_UUID = "00006958-0000-1000-8000-00805f9b34fb";

    public static final WiseCharacteristic Ble_Data_Send_Service =
            new WiseCharacteristic(SERVICE_UUID, "0000695a-0000-1000-8000-00805f9b34fb");
    public static final WiseCharacteristic Ble_Data_Receive_Service =
            new WiseCharacteristic(SERVICE_UUID, "0000695b-0000-1000-8000-00805f9b34fb");
}
