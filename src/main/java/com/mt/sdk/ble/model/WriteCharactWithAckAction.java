package com.mt.sdk.ble.model;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Writes datas to the send characteristic, then waits for the reply notified on the receive
 * characteristic; the subclass marks it DONE in onReciveDatas once the reply is complete.
 */
public class WriteCharactWithAckAction extends WriteCharactAction {
	private final BluetoothGattCharacteristic reviceCharact;
	
	public WriteCharactWithAckAction(BluetoothGattCharacteristic sendCharact,BluetoothGattCharacteristic reviceCharact,byte[] datas,Option option) {
		this(ActionType.WRITECHACTWITHACK, sendCharact, reviceCharact, datas, option);
	}
	
	WriteCharactWithAckAction(ActionType type,BluetoothGattCharacteristic sendCharact,BluetoothGattCharacteristic reviceCharact,byte[] datas,Option option) {
		super(type, sendCharact, datas, option);
		this.reviceCharact = reviceCharact;
	}
	
	public BluetoothGattCharacteristic getSendCharact() {
		return getCharact();
	}
	
	public BluetoothGattCharacteristic getReviceCharact() {
		return reviceCharact;
	}
	
	public void onReciveDatas(BluetoothGattCharacteristic charact,byte[] datas){}
}
