/*
 * Queue step for a signal-strength read; override onSuccess(int) to receive the value.
 */
package com.mt.sdk.ble.model;

public class ReadRssiAction extends BLEBaseAction {
	
	public ReadRssiAction(Option option) {
		super(ActionType.READRSSI, option);
	}
	
	public void onSuccess(int rssi){}
}
