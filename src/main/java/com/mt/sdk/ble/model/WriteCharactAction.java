package com.mt.sdk.ble.model;

import android.bluetooth.BluetoothGattCharacteristic;

import com.mt.sdk.tools.MTTools;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes datas in chunks of PERSIZE bytes, one getPerdatas() per write; null once all are handed out.
 */
public class WriteCharactAction extends BLEBaseAction {
	public static final int PERSIZE = 20;
	private final BluetoothGattCharacteristic charact;
	private final List<byte[]> perdatas;
	private int sendindex = 0;
	
	public WriteCharactAction(BluetoothGattCharacteristic charact,byte[] datas,Option option) {
		this(ActionType.WRITECHACT, charact, datas, option);
	}
	
	WriteCharactAction(ActionType type,BluetoothGattCharacteristic charact,byte[] datas,Option option) {
		super(type, option);
		this.charact = charact;
		this.perdatas = datas == null ? new ArrayList<byte[]>() : MTTools.cutLongDatasToShort(datas, PERSIZE);
	}
	
	public BluetoothGattCharacteristic getCharact() {
		return charact;
	}
	
	public byte[] getPerdatas() {
		if(sendindex >= perdatas.size()){
			return null;
		}
		return perdatas.get(sendindex++);
	}
	
	/**
	 * How many chunks getPerdatas() has handed out.
	 */
	int getSendindex() {
		return sendindex;
	}
	
	public void onSendDatas(byte[] datas){}
}
