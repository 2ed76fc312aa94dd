package com.mt.sdk.ble.model;

import android.bluetooth.BluetoothGattCharacteristic;

import com.mt.sdk.tools.MTTools;

import java.util.List;

/**
 * Sends datas as packets of PERSIZE bytes. After each packet the device acks on the receive
 * characteristic with the 2-byte index of the packet it got; BLEBase then asks for the next one.
 */
public class SendBigDatasAction extends BLEBaseAction {
	public static final int PERSIZE = 20;
	private final BluetoothGattCharacteristic sendCharact;
	private final BluetoothGattCharacteristic reviceCharact;
	private final List<byte[]> packets;
	private int sendingIndex = 0;
	
	public SendBigDatasAction(BluetoothGattCharacteristic sendCharact,BluetoothGattCharacteristic reviceCharact,byte[] datas,Option option) {
		super(ActionType.SENDBIGDATAS, option);
		this.sendCharact = sendCharact;
		this.reviceCharact = reviceCharact;
		this.packets = MTTools.cutLongDatasToShort(datas, PERSIZE);
	}
	
	public BluetoothGattCharacteristic getSendCharact() {
		return sendCharact;
	}
	
	public BluetoothGattCharacteristic getReviceCharact() {
		return reviceCharact;
	}
	
	/**
	 * Index of the next packet to send.
	 */
	public int getSendingIndex() {
		return sendingIndex;
	}
	
	public byte[] getDatas() {
		if(sendingIndex >= packets.size()){
			return null;
		}
		return packets.get(sendingIndex++);
	}
	
	public void onSendProcess(int index){}
}
