package com.wise.ble;

import java.util.UUID;

/**
 * Stands in for the vendor library's WiseCharacteristic (com.wise.ble, served by no registry):
 * names one GATT characteristic by the UUID of its service and its own UUID.
 */
public class WiseCharacteristic {
    private final UUID serviceUuid;
    private final UUID characteristicUuid;

    public WiseCharacteristic(String serviceUuid, String characteristicUuid) {
        this.serviceUuid = UUID.fromString(serviceUuid);
        this.characteristicUuid = UUID.fromString(characteristicUuid);
    }

    public UUID getServiceUuid() {
        return serviceUuid;
    }

    public UUID getCharacteristicUuid() {
        return characteristicUuid;
    }
}
