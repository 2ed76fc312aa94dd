/*
 * Runs Bluetooth LE scans in timed windows on top of the system scanner. startScan stores the
 * mode, filters and callback and opens the first window. Each window is closed by
 * endWindowRunnable, posted on a main-looper Handler scantime seconds later, which then posts the
 * next window sleeptime seconds on until leftscantimes reaches zero and onScanOver reports OK.
 * stopScan and pauseScan cancel both pending runnables and stop the system scan. All paths share
 * the scanning, paused and callback fields, so every call has to stay on the main thread.
 */
package com.mt.sdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mt.sdk.ble.model.ErroCode;

import java.util.List;

/**
 * Holds the system Bluetooth objects and runs one LE scan at a time. Must be used on the main
 * thread.
 */
public class MTBLEManager {
	public enum ScanMode{
		FAST,//低延迟扫描
		LOWPOWER//低功耗扫描
	}
	
	public interface MTScanCallback{
		void onScan(MTBLEDevice device);
		void onScanOver(ErroCode erro);
		void onScanFail(int what,String erro);
	}
	
	public BluetoothManager mBluetoothManager;
	public BluetoothAdapter mBluetoothAdapter;
	
	private Handler handl = new Handler(Looper.getMainLooper());
	private MTScanCallback mScanCallback;
	private List<ScanFilter> filters;
	private ScanSettings settings;
	private int scantime;
	private int sleeptime;
	private int leftscantimes;
	private boolean scanning = false;
	private boolean paused = false;
	
	private ScanCallback leScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			// Results are dropped once stopScan or the last window has cleared scanning; during a
			// pause scanning stays true, but the system scan itself is stopped.
			if(scanning && mScanCallback!=null){
				mScanCallback.onScan(new MTBLEDevice(result));
			}
		}
		
		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			for (ScanResult result : results) {
				onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
			}
		}
		
		@Override
		public void onScanFailed(int errorCode) {
			// The callback is copied first because stopScan sets mScanCallback to null.
			MTScanCallback callback = mScanCallback;
			stopScan();
			if(callback!=null)callback.onScanFail(errorCode, "scan failed, errorCode="+errorCode);
		}
	};
	
	private Runnable startWindowRunnable = new Runnable() {
		@Override
		public void run() {
			startWindow();
		}
	};
	
	private Runnable endWindowRunnable = new Runnable() {
		@Override
		public void run() {
			stopLeScan();
			// Example: scantimes 3, scantime 2, sleeptime 1 gives windows at 0–2 s, 3–5 s and 6–8
			// s, and onScanOver at 8 s; scantimes 0 or 1 still gives exactly one window, since the
			// decremented count is not above zero.
			if(--leftscantimes > 0){
				handl.postDelayed(startWindowRunnable, sleeptime*1000L);
				return;
			}
			// The field is cleared before onScanOver runs, so a callback that starts a new scan
			// from inside onScanOver keeps its new callback.
			MTScanCallback callback = mScanCallback;
			scanning = false;
			mScanCallback = null;
			if(callback!=null)callback.onScanOver(ErroCode.ERROMAP.get("OK"));
		}
	};
	
	public MTBLEManager(Context context) {
		mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = mBluetoothManager.getAdapter();
	}
	
	public boolean isEnable(){
		return mBluetoothAdapter!=null && mBluetoothAdapter.isEnabled();
	}
	
	/**
	 * Scans scantimes windows of scantime seconds each, sleeptime seconds apart, and reports
	 * onScanOver after the last one. filters may be null to see every device. A scan already
	 * running is replaced.
	 */
	public ErroCode startScan(ScanMode mode,List<ScanFilter> filters,MTScanCallback callback,int scantime,int scantimes,int sleeptime){
		if(!isEnable()){
			return ErroCode.ERROMAP.get("bleunable");
		}
		// Cancels the runnables of any earlier scan so that its windows cannot end or restart the
		// new one.
		stopScan();
		this.mScanCallback = callback;
		this.filters = filters;
		this.settings = new ScanSettings.Builder().setScanMode(mode==ScanMode.FAST?ScanSettings.SCAN_MODE_LOW_LATENCY:ScanSettings.SCAN_MODE_LOW_POWER).build();
		this.scantime = scantime;
		this.sleeptime = sleeptime;
		this.leftscantimes = scantimes;
		scanning = true;
		startWindow();
		return ErroCode.ERROMAP.get("OK");
	}
	
	private void startWindow(){
		handl.postDelayed(endWindowRunnable, scantime*1000L);
		mBluetoothAdapter.getBluetoothLeScanner().startScan(filters, settings, leScanCallback);
	}
	
	private void stopLeScan(){
		// Both runnables are removed, so stopping during a sleep gap also cancels the next window.
		handl.removeCallbacks(startWindowRunnable);
		handl.removeCallbacks(endWindowRunnable);
		// With Bluetooth off only the pending runnables are cancelled; the system scanner is not
		// touched.
		if(isEnable()){
			mBluetoothAdapter.getBluetoothLeScanner().stopScan(leScanCallback);
		}
	}
	
	public void stopScan(){
		stopLeScan();
		scanning = false;
		paused = false;
		mScanCallback = null;
	}
	
	/**
	 * pause true stops a running scan; pause false starts it again with a new window.
	 */
	public void pauseScan(boolean pause){
		if(pause){
			if(scanning && !paused){
				paused = true;
				// Pausing while no scan runs, or pausing twice, changes nothing.
				stopLeScan();
			}
		}else if(paused){
			paused = false;
			// Resuming opens a fresh full window of scantime seconds; leftscantimes is not reset,
			// so the remaining window count carries on from where it stood.
			if(isEnable())startWindow();
		}
	}
}
