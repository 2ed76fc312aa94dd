/*
 * Queue step that reads one characteristic; the bytes read are passed to onReadDatas, which
 * ignores them unless a subclass overrides it.
 */
package com.mt.sdk.ble.model;

import android.bluetooth.BluetoothGattCharacteristic;

public class ReadCharactAction extends BLEBaseAction {
	private final BluetoothGattCharacteristic charact;
	
	public ReadCharactAction(BluetoothGattCharacteristic charact,Option option) {
		super(ActionType.READCHACT, option);
		this.charact = charact;
	}
	
	public BluetoothGattCharacteristic getCharact() {
		return charact;
	}
	
	public void onReadDatas(BluetoothGattCharacteristic charact,byte[] datas){}
}
