package com.mt.sdk.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.util.SparseArray;

/**
 * A device seen by a scan. Its password level (0 none, 1 password set) is the first byte of the
 * first manufacturer specific data in its advertisement; 0 when it has none.
 */
public class MTBLEDevice {
	private final BluetoothDevice device;
	private final int currentRssi;
	private final int setlev;
	
	public MTBLEDevice(ScanResult result) {
		device = result.getDevice();
		currentRssi = result.getRssi();
		ScanRecord record = result.getScanRecord();
		SparseArray<byte[]> manufacturer = record == null ? null : record.getManufacturerSpecificData();
		if(manufacturer != null && manufacturer.size() > 0 && manufacturer.valueAt(0).length > 0){
			setlev = manufacturer.valueAt(0)[0];
		}else{
			setlev = 0;
		}
	}
	
	public BluetoothDevice getDevice() {
		return device;
	}
	
	public int getCurrentRssi() {
		return currentRssi;
	}
	
	public int getSetlev() {
		return setlev;
	}
}
