/*
 * Queue step carrying one descriptor; BLEBaseTest sets ENABLE_NOTIFICATION_VALUE on the descriptor
 * before queuing it, because no value is passed here.
 */
package com.mt.sdk.ble.model;

import android.bluetooth.BluetoothGattDescriptor;

/**
 * Writes the value already set on the descriptor.
 */
public class WriteDescriptorAction extends BLEBaseAction {
	private final BluetoothGattDescriptor descriptor;
	
	public WriteDescriptorAction(BluetoothGattDescriptor descriptor,Option option) {
		super(ActionType.WRITEDESCRIPTOR, option);
		this.descriptor = descriptor;
	}
	
	public BluetoothGattDescriptor getDescriptor() {
		return descriptor;
	}
}
