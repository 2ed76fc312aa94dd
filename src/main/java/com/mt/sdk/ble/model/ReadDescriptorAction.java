/*
 * Queue step that carries the single descriptor to read; BLEBaseTest checks that descriptor's
 * first value byte from inside onSuccess.
 */
package com.mt.sdk.ble.model;

import android.bluetooth.BluetoothGattDescriptor;

/**
 * On success the value read stands in getDescriptor().getValue().
 */
public class ReadDescriptorAction extends BLEBaseAction {
	private final BluetoothGattDescriptor descriptor;
	
	public ReadDescriptorAction(BluetoothGattDescriptor descriptor,Option option) {
		super(ActionType.READDESCRIPTOR, option);
		this.descriptor = descriptor;
	}
	
	public BluetoothGattDescriptor getDescriptor() {
		return descriptor;
	}
}
