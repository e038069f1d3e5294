/*
 * Wraps one Bluetooth LE scan result and its device, giving access to the name, address, signal
 * strength and the service UUIDs advertised in the scan record. lastSeen comes from the result's
 * timestamp or from a time the caller passes in.
 */
package com.rm.vcj;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** @noinspection unused*/
public class BLEDev {
    private BluetoothDevice device;
    private ScanResult scanResult;
    /**
     * Set once at construction and never updated.
     */
    private long lastSeen;

    public BLEDev(BluetoothDevice device, ScanResult result){
        this.device = device;
        this.scanResult = result;
        // Scan timestamps are nanoseconds since boot; lastSeen is kept in milliseconds.
        this.lastSeen = result.getTimestampNanos() / 1000000;
    }
    public BLEDev(ScanResult result){
        this.scanResult = result;
        this.device = result.getDevice();
        // Milliseconds too, so 5,000,000,000 ns becomes 5,000.
        this.lastSeen = result.getTimestampNanos() / 1000000;
    }

    public BLEDev(ScanResult result, Long scanningStartedTime){
        this.scanResult = result;
        this.device = result.getDevice();
        // Unboxes the caller's Long, so null throws NullPointerException. Units are whatever the
        // caller uses.
        this.lastSeen = scanningStartedTime;
    }

    public String getName() { return device.getName(); }
    public String getAddress() { return device.getAddress(); }
    public long getLastSeen() { return lastSeen; }

    public BluetoothDevice getBLEDevice(){
        return device;
    }

    /**
     * Appends each UUID and then ", ", so two UUIDs give "a, b, " and none gives "".
     */
    public String getServiceListString(){
        ScanRecord record = scanResult.getScanRecord();
        List<ParcelUuid> uuids = record.getServiceUuids();

        String str = "";
        if(uuids != null){
            for (ParcelUuid uuid : uuids) {
                str += uuid.toString() + ", ";
            }
        }
        return str;
    }

    /**
     * Builds a new list from the advertised UUIDs. It is empty, not null, when none are listed.
     */
    public List<UUID> getServiceUuidList(){
        ScanRecord record = scanResult.getScanRecord();
        List<ParcelUuid> uuids = record.getServiceUuids();

        List<UUID> list = new ArrayList<UUID>();

        if(uuids != null){
            for(ParcelUuid uuid : uuids){
                list.add(uuid.getUuid());
            }
        }
        return list;
    }

    public int getRssi(){
        return scanResult.getRssi();
    }



}
