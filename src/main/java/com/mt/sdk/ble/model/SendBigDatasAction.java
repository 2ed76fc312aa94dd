package com.mt.sdk.ble.model;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Sends datas as packets of PERSIZE bytes. After each packet the device acks on the receive
 * characteristic with the 2-byte index of the packet it got; BLEBase then asks for the next one.
 */
public class SendBigDatasAction extends WriteCharactWithAckAction {
	
	public SendBigDatasAction(BluetoothGattCharacteristic sendCharact,BluetoothGattCharacteristic reviceCharact,byte[] datas,Option option) {
		super(ActionType.SENDBIGDATAS, sendCharact, reviceCharact, datas, option);
	}
	
	/**
	 * Index of the next packet to send.
	 */
	public int getSendingIndex() {
		return getSendindex();
	}
	
	public byte[] getDatas() {
		return getPerdatas();
	}
	
	public void onSendProcess(int index){}
}
