/*
 * Manages one Bluetooth LE GATT connection. It finds a device by MAC, either scanning first or
 * cycling scans until its RSSI is strong enough, then connects with a limited number of retries
 * and runs queued GATT operations one at a time. Every BluetoothGattCallback event is re-posted to
 * a single Handler, so worktype, taskList and listenedCharacts are read and changed on the thread
 * that built the object. A connection runs connect or connectWithRssi, then __connect,
 * onConnectionStateChange, onServicesDiscovered and waitStableRunnable, which frees the object and
 * starts the queue. goonTask dispatches the head of taskList under a per-action timeout, and the
 * matching GATT callback completes that action and calls goonTask again.
 */
package com.mt.sdk.ble.base;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.mt.sdk.ble.MTBLEDevice;
import com.mt.sdk.ble.MTBLEManager;
import com.mt.sdk.ble.MTBLEManager.MTScanCallback;
import com.mt.sdk.ble.MTBLEManager.ScanMode;
import com.mt.sdk.ble.model.BLEBaseAction;
import com.mt.sdk.ble.model.BLEBaseAction.ActionStatues;
import com.mt.sdk.ble.model.BLEBaseAction.ActionType;
import com.mt.sdk.ble.model.ErroCode;
import com.mt.sdk.ble.model.ReadCharactAction;
import com.mt.sdk.ble.model.ReadDescriptorAction;
import com.mt.sdk.ble.model.ReadRssiAction;
import com.mt.sdk.ble.model.SendBigDatasAction;
import com.mt.sdk.ble.model.WriteCharactAction;
import com.mt.sdk.ble.model.WriteCharactWithAckAction;
import com.mt.sdk.ble.model.WriteDescriptorAction;
import com.mt.sdk.tools.MTTools;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One instance serves one target at a time: device, connectMac and the retry counters are
 * overwritten by each connect or connectWithRssi call accepted while worktype is free.
 */
public class BLEBase {
	private Context context;
	
	private BluetoothDevice device; 
	/**
	 * connectRetryTimes counts down on each __connect attempt, while usersetconnectRetryTimes
	 * keeps the caller's value so the first attempt can be told apart from retries.
	 */
	private int connectRetryTimes;
	private MTBLEManager manager;
	
	private BluetoothGatt mBluetoothGatt;   
	
	/**
	 * Built on the constructing thread's Looper, because new Handler() needs one, so the object
	 * must be created on a Looper thread such as the main thread; every timer and re-posted GATT
	 * callback runs there.
	 */
	private Handler handl = new Handler();
	
	private BroadcastReceiver receiver;
	private IntentFilter filter;
	
	private int usersetconnectRetryTimes;
	private String connectMac;
	
	/**
	 * Minimum RSSI in dBm for connectWithRssi. Readings are negative, so with needrssi -70 a
	 * device seen at -80 is too far and one at -65 is accepted.
	 */
	private int needrssi = 0;
	private MTBLEManager.MTScanCallback scanCallbackWithRssi = new MTBLEManager.MTScanCallback() {
		@Override
		public void onScan(MTBLEDevice device) {
			// Drops scan results that arrive after the scan loop has ended, since the manager
			// callback may still fire once worktype has moved on.
			if(worktype != WorkType.scanning){//防止在其它阶段发生错误
				return;
			}
			if(!device.getDevice().getAddress().equals(connectMac)){
				return;
			}
			System.out.println("找到目标设备->"+device.getDevice().getAddress());
			// Records that the target was heard in this window even when it is too weak, so the
			// next cycle scans in FAST mode.
			scanfind_flag = true;
			if(device.getCurrentRssi()<needrssi){
				System.out.println("目标设备距离太远->"+device.getCurrentRssi());
				return;
			}else{
				System.out.println("寻找目标设备成功");
				// worktype must be free before connect() is called, because connect rejects any
				// other state as busy; the loop runnables are removed so none of them can restart
				// a scan.
				worktype = WorkType.free;
				//移除所有的定时器，同时停掉蓝牙
				handl.removeCallbacks(scanLoopStart);
				handl.removeCallbacks(scanLoopStop);
				handl.removeCallbacks(fastScanRunnable);
				handl.removeCallbacks(lowpowerScanRunnable);
				manager.stopScan();
				connect(connectMac, usersetconnectRetryTimes,false);					
			}
		}
		
		@Override
		public void onScanOver(ErroCode erro) {}
		
		@Override
		public void onScanFail(int what, String erro) {}
	};
	
	/**
	 * Cleared at the start of each scan window by longScanBLEWithRssi and read by scanLoopStart
	 * after that window ends.
	 */
	private boolean scanfind_flag = false; //一次扫描周期内搜索到目标设备
	private Runnable fastScanRunnable = new Runnable() {//高速扫描
		@Override
		public void run() {
			longScanBLEWithRssi(ScanMode.FAST, needrssi);
		}
	};
	
	private Runnable lowpowerScanRunnable = new Runnable() {//低速扫描
		@Override
		public void run() {
			longScanBLEWithRssi(ScanMode.LOWPOWER, needrssi);
		}
	};
	
	/**
	 * Each window lasts 10 s, after which this stops the scan and waits 1 s; scanLoopStart then
	 * picks FAST if the target appeared in the previous window and LOWPOWER if not. For example, a
	 * device heard once at -90 with needrssi -70 keeps the loop in FAST mode.
	 */
	private Runnable scanLoopStop = new Runnable() { //停止扫描
		@Override
		public void run() {
			// Both loop steps return once worktype leaves scanning, which ends the cycle even if
			// some posted runnable was not removed.
			if(worktype != WorkType.scanning){
				return;
			}
			manager.stopScan();
			handl.postDelayed(scanLoopStart, 1000);
		}
	};
	
	private Runnable scanLoopStart = new Runnable() {//开始扫描
		@Override
		public void run() {
			if(worktype != WorkType.scanning){
				return;
			}
			if(scanfind_flag){//发现目标设备，快速扫
				handl.post(fastScanRunnable);
			}else{//没有发现目标设备，慢速扫
				handl.post(lowpowerScanRunnable);		
			}
			
		}
	};
	
	/**
	 * Starts one 10 s scan window of the connectWithRssi loop. It returns busy unless worktype is
	 * already scanning and bleunable when the adapter is off, posting nothing in either case.
	 */
	private ErroCode longScanBLEWithRssi(ScanMode mode,int rssi){
		if(!manager.isEnable()) {
			return ErroCode.ERROMAP.get("bleunable");
		}
		if(worktype!=WorkType.scanning){
			return ErroCode.ERROMAP.get("busy");
		}	
		if(mode==ScanMode.LOWPOWER){
			System.out.println("使用低速扫描");
		}else{
			System.out.println("使用高速扫描");
		}
		scanfind_flag = false;//每次都假设是扫不到的
		manager.startScan(mode, null, scanCallbackWithRssi, 10, 1, 0);
		// Schedules the end of this window; scanLoopStop then schedules scanLoopStart, so the
		// cycle repeats until the target is accepted or disConnect removes the runnables.
		handl.postDelayed(scanLoopStop, 10000);
		return ErroCode.ERROMAP.get("OK");
	}
	
	/**
	 * @fn connectWithRssi
	 * @str 必须在主线程中
	 * @功能描述 当连接不稳定，建议使用此方法，使用此方法连接会先检测目标设备是否可以接受的距离范围内，当设备足够近时，再发起直接连接。
	 * @参数描述 macStr 要连接的设备MAC，needrssi需要的距离
	 * @返回值 ErroCode
	 */
	public ErroCode connectWithRssi(String macStr,int times,int needrssi){
		// getRemoteDevice throws IllegalArgumentException for a malformed address, which is
		// reported as macerro; the adapter and busy checks come before any field is stored.
		MTTools.logout("connectWithRssi->"+macStr+",  rssi->"+needrssi);
		if(!manager.mBluetoothAdapter.isEnabled()){
			return ErroCode.ERROMAP.get("bleunable");
		}
		if(worktype!=WorkType.free){
			return ErroCode.ERROMAP.get("busy");
		}
		try{
			device = manager.mBluetoothAdapter.getRemoteDevice(macStr);
		}catch (Exception e) {
			return ErroCode.ERROMAP.get("macerro");
		}		
		if(device ==null ){
			return ErroCode.ERROMAP.get("macerro");
		}
		this.needrssi = needrssi;
		connectMac = macStr;
		usersetconnectRetryTimes = times;
		connectRetryTimes = times;
		// Entering scanning here lets longScanBLEWithRssi pass its busy check; the first window's
		// result is ignored and OK is returned.
		worktype = WorkType.scanning;
		longScanBLEWithRssi(ScanMode.FAST, needrssi);
		return ErroCode.ERROMAP.get("OK");
	}
	
	private long lastconnecterro_time = 0;
	
	private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic) {
			System.out.println("onCharacteristicChanged->"+MTTools.convertBytearrayToString(characteristic.getValue()));
			super.onCharacteristicChanged(gatt, characteristic);
			// The value is copied before posting, so the runnable works on the bytes of this
			// notification even if a later one replaces the characteristic's value before the
			// Handler runs.
			final int len=characteristic.getValue().length;
			final byte[] data=new byte[len];				
			MTTools.arraycopy(characteristic.getValue(), 0, data, 0, len);
			handl.post(new Runnable() {	
				@Override
				public void run() {
					// While the queue head is a write-with-ack, a notification on its receive
					// characteristic goes only to that action, and the queue moves on once
					// onReciveDatas marks it DONE. Characteristics are compared by reference, so
					// the action must hold the object taken from this connection's services.
					if(taskList.size()!=0){
						BLEBaseAction action=taskList.get(0);
						if(action.getActiontype()==ActionType.WRITECHACTWITHACK){
							WriteCharactWithAckAction realaction=(WriteCharactWithAckAction) action;
							if(realaction.getReviceCharact()==characteristic){
								realaction.onReciveDatas(characteristic, data);							
								if(realaction.getStatues()==ActionStatues.DONE){//本次任务结束
									goonTask();
								}
								return;								
							}
						}else if(action.getActiontype()==ActionType.SENDBIGDATAS){//发送大数据特殊处理
							// While a big-data send is at the head, every notification returns
							// here without reaching onCharactChanged, and only a 2-byte
							// notification on the receive characteristic advances the transfer.
							SendBigDatasAction realaction=(SendBigDatasAction) action;
							if(characteristic==realaction.getReviceCharact()&&data.length==2){//返回值必须是长度为2
								// The peer echoes the index of the last packet it received. If
								// getSendingIndex() returns 5, the two bytes must decode to 4
								// through convertUint16, or the action fails with lostdatas.
								// goonTask runs either way, dropping a DONE action or sending the
								// next packet.
								int targetval=realaction.getSendingIndex()-1;	
								if(targetval!=MTTools.convertUint16(data[0], data[1])){
									//发送到的包数不想等
									realaction.setStatues(ActionStatues.DONE);
									realaction.onFail(ErroCode.ERROMAP.get("lostdatas"));
								}
								goonTask();//无论是否命令执行现成，都直接开始
							}
							return;
						}
						
					}	
					// Notifications that the head action does not consume reach onCharactChanged
					// only for characteristics registered with addListCharact.
					for (BluetoothGattCharacteristic characteristic_l : listenedCharacts) {
						if(characteristic==characteristic_l){
							onCharactChanged(characteristic, data);
						}
					}
				}
			});		
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,final BluetoothGattCharacteristic characteristic, final int status) {
			super.onCharacteristicRead(gatt, characteristic, status);
			final int len=characteristic.getValue().length;
			final byte[] data=new byte[len];				
			MTTools.arraycopy(characteristic.getValue(), 0, data, 0, len);
			handl.post(new Runnable() {	
				@Override
				public void run() {
					if(taskList.size()==0){//当前没有任务
						return;
					}
					BLEBaseAction action=taskList.get(0);
					if(action.getActiontype()!=ActionType.READCHACT){//任务不匹配
						return;
					}
					ReadCharactAction realaction=(ReadCharactAction) action;
					if(realaction!=null){
						// The action is marked DONE, and goonTask removes it and starts the next
						// one before onFail or onReadDatas is called; a non-success status is
						// reported as unknow.
						if(realaction.getCharact() == characteristic){ 
							realaction.setStatues(ActionStatues.DONE);
							goonTask();
							if(status != BluetoothGatt.GATT_SUCCESS ){//状态不是OK
								realaction.onFail(ErroCode.ERROMAP.get("unknow"));
							}else{
								realaction.onReadDatas(characteristic, data);
							}
						}						
					}	
				}
			});		
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,final BluetoothGattCharacteristic characteristic, final int status) {
			System.out.println("onCharacteristicWrite->"+status);
			super.onCharacteristicWrite(gatt, characteristic, status);
			handl.post(new Runnable() {	
				@Override
				public void run() {
					if(taskList.size()==0){//当前没有任务
						return;
					}
					BLEBaseAction action=taskList.get(0);
					// Big-data packets are not paced by write confirmations, because the 2-byte
					// notification handled in onCharacteristicChanged drives them.
					if(action.getActiontype()==ActionType.SENDBIGDATAS){//大数据发送走另外一套机制
						return;
					}
					if(!(action.getActiontype()==ActionType.WRITECHACT||action.getActiontype()==ActionType.WRITECHACTWITHACK)){//任务不匹配
						return;
					}
					BluetoothGattCharacteristic char_inuser;
					// The written characteristic must be the head action's own, getCharact for
					// plain writes and getSendCharact for write-with-ack, compared by reference.
					if(action.getActiontype()==ActionType.WRITECHACT){
						WriteCharactAction realaction=(WriteCharactAction) action; 
						char_inuser=realaction.getCharact();							
					}else{
						WriteCharactWithAckAction realaction=(WriteCharactWithAckAction) action;
						char_inuser=realaction.getSendCharact();							
					}
					if(char_inuser != characteristic){
						return;
					}									
					
					// On failure the action is marked DONE, so the goonTask posted below removes
					// it instead of sending more; on success it stays RUNING and goonTask sends
					// its next getPerdatas chunk.
					if(status != BluetoothGatt.GATT_SUCCESS ){//失败
						action.setStatues(ActionStatues.DONE);
						action.onFail(ErroCode.ERROMAP.get("unknow"));
					}
					int delay=0;
					// For write-without-response characteristics the next write waits SLEEPTIME
					// (20 ms) to pace back-to-back writes.
					if((characteristic.getProperties()&BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)!=0){//可以免回复					
						delay = SLEEPTIME;
					}
					// A write-with-ack advances the same way, and once its chunks run out goonTask
					// only waits for the acknowledging notification or the timeout.
					handl.postDelayed(new Runnable() {
						@Override
						public void run() {
							goonTask();
						}
					}, delay);
				}
			});		
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt,final int status, final int newState) {
			super.onConnectionStateChange(gatt, status, newState);
			System.out.println("onBaseConnectionStateChange->"+status+", "+newState);
			if(status==133&&newState==BluetoothProfile.STATE_DISCONNECTED&&manager.isEnable()){//手机蓝牙是开着的
				System.out.println("出现133错误");
				lastconnecterro_time = System.currentTimeMillis();
			}
			handl.post(new Runnable() {
				@Override
				public void run() {
					// Every state change, in either direction, empties the listened list, so
					// addListCharact must be called again after a reconnect before
					// onCharactChanged fires.
					removeListCharact();
					if(newState == BluetoothProfile.STATE_DISCONNECTED){//断开
						// On any disconnect each unfinished action fails with unconnect and the
						// queue is dropped, whatever caused the link to go down.
						for (BLEBaseAction action : taskList) {
							if(action.getStatues()!=ActionStatues.DONE){
								action.onFail(ErroCode.ERROMAP.get("unconnect"));
							}
						}
						taskList.clear();						
						// While connectting, a drop consumes a retry through __connect and cancels
						// any pending stability check. While disconnectting, the result goes to
						// onManualDisConnect. In any other state it is an unexpected drop,
						// reported to onDisConnect after the GATT is closed.
						if(worktype!=WorkType.connectting){
							if(worktype==WorkType.disconnectting){
								// A non-success status while the manager still reports the device
								// connected means the requested disconnect did not take effect;
								// worktype stays disconnectting and the GATT is left open.
								if(status!=BluetoothGatt.GATT_SUCCESS&&isConnected()){						
									System.out.println("断开失败");
									onManualDisConnect(ErroCode.ERROMAP.get("unforturedis"));									
								}else{
									worktype = WorkType.free;
									gatt.close();									
									onManualDisConnect(ErroCode.ERROMAP.get("OK"));
								}
								
							}else{
								gatt.close();
								onDisConnect(ErroCode.ERROMAP.get("OK"));
							}
						}else{//连接过程中断开，重连
							handl.removeCallbacks(waitStableRunnable);
							__connect();
						}					
					}else{//连接
						// gatt.getDevice() is compared with device by reference, and a connection
						// for any other object is dropped.
						if(gatt.getDevice() != device ){//不是目标设备						
							gatt.disconnect();
							return;
						}	
						mBluetoothGatt = gatt;
						// A connection that arrives after the attempt was abandoned, with worktype
						// back to free, for example after the adapter was switched off, is
						// disconnected.
						if(worktype == WorkType.free){
							mBluetoothGatt.disconnect();
							System.out.println("过时的连接操作");
							return;
						}
						// Success only starts service discovery; the connect result waits for
						// onServicesDiscovered and a 1 s stability check.
						if(status==BluetoothGatt.GATT_SUCCESS){//连接成功
							mBluetoothGatt.discoverServices();
							return;
						}else{//连接失败
							// A failure during connectting consumes another retry through
							// __connect, and failures in any other state are ignored.
							if(worktype == WorkType.connectting ){												
								System.out.println("连接失败,重连");						
							}else{//不是连接状态发生的失败
								return;
							}							
						}
						__connect();
					}
				}
			});		
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt,final BluetoothGattDescriptor descriptor, final int status) {
			System.out.println("onDescriptorRead->"+status);
			super.onDescriptorRead(gatt, descriptor, status);
			handl.post(new Runnable() {	
				@Override
				public void run() {
					if(taskList.size()==0){//当前没有任务
						return;
					}
					BLEBaseAction action=taskList.get(0);
					if(action.getActiontype()!=ActionType.READDESCRIPTOR){//任务不匹配
						return;
					}
					ReadDescriptorAction realaction=(ReadDescriptorAction) action;
					if(realaction!=null){
						// Follows the same completion order as a characteristic read (DONE,
						// goonTask, then the action's callback), with the descriptor matched by
						// reference.
						if(realaction.getDescriptor()==descriptor){
							realaction.setStatues(ActionStatues.DONE);
							goonTask();
							if(status!=BluetoothGatt.GATT_SUCCESS){
								realaction.onFail(ErroCode.ERROMAP.get("unknow"));
							}else{
								realaction.onSuccess();
							}
						}
					}					
				}
			});		
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,final BluetoothGattDescriptor descriptor, final int status) {
			super.onDescriptorWrite(gatt, descriptor, status);
			System.out.println("onDescriptorWrite->"+status);
			handl.post(new Runnable() {	
				@Override
				public void run() {
					if(taskList.size()==0){//当前没有任务
						return;
					}
					BLEBaseAction action=taskList.get(0);
					if(action.getActiontype()!=ActionType.WRITEDESCRIPTOR){//任务不匹配
						return;
					}
					WriteDescriptorAction realaction=(WriteDescriptorAction) action;
					if(realaction!=null){
						// Completes a queued descriptor write in the same order as the descriptor
						// read above, again matching by reference.
						if(realaction.getDescriptor()==descriptor){
							realaction.setStatues(ActionStatues.DONE);
							goonTask();
							if(status!=BluetoothGatt.GATT_SUCCESS){
								realaction.onFail(ErroCode.ERROMAP.get("unknow"));
							}else{
								realaction.onSuccess();
							}
						}
					}
				}
			});		
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt,final int rssi, final int status) {
			super.onReadRemoteRssi(gatt, rssi, status);
			System.out.println("onReadRemoteRssi->"+status);
			handl.post(new Runnable() {	
				@Override
				public void run() {
					if(taskList.size()==0){//当前没有任务
						return;
					}
					BLEBaseAction action=taskList.get(0);
					if(action.getActiontype()!=ActionType.READRSSI){//任务不匹配
						return;
					}
					// An RSSI result has no object to match, so any result completes a READRSSI
					// head action.
					ReadRssiAction realaction=(ReadRssiAction) action;
					realaction.setStatues(ActionStatues.DONE);
					goonTask();
					if(status != BluetoothGatt.GATT_SUCCESS ){//状态不是OK
						realaction.onFail(ErroCode.ERROMAP.get("unknow"));
					}else{
						realaction.onSuccess(rssi);
					}
				}
			});		
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			super.onServicesDiscovered(gatt, status);
			System.out.println("onServicesDiscovered->"+status);
			handl.post(new Runnable() {	
				@Override
				public void run() {
					// A failed discovery while connecting forces a disconnect, whose callback
					// retries through __connect. On success the link must survive 1 s before it
					// counts as connected.
					if(status!=BluetoothGatt.GATT_SUCCESS){//发现服务失败
						if(worktype == WorkType.connectting){
							System.out.println("获取服务失败,重连");						
							mBluetoothGatt.disconnect();
						}
					}else{
						handl.postDelayed(waitStableRunnable, 1000);						
					}
				}
			});			
		}
	};
	
	/**
	 * Ends scanBLE's pre-connect scan when the target has not appeared after 10 s and reports
	 * cantfinddevice.
	 */
	private Runnable scanTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			worktype = WorkType.free;
			manager.stopScan();
			onBaseConnect(ErroCode.ERROMAP.get("cantfinddevice"));
		}
	};
	
	/**
	 * Runs 1 s after discovery. If the link dropped in the meantime it retries; otherwise the
	 * object becomes free, any actions already queued start, and onBaseConnect reports OK.
	 */
	private Runnable waitStableRunnable = new Runnable() {
		@Override
		public void run() {
			if(worktype != WorkType.connectting){
				return;
			}
			
			if(!isConnected()){
				__connect();
			}else{
				worktype = WorkType.free;
				goonTask();
				onBaseConnect(ErroCode.ERROMAP.get("OK"));
			}
		}
	};
	
	/**
	 * setRunFlag pauses dispatch through stop and start; isRunning tells addNewAction whether the
	 * queue is idle and needs goonTask to be called.
	 */
	private boolean setRunFlag = true;
	private boolean isRunning = false;
	private List<BLEBaseAction> taskList = new ArrayList<>();
	/**
	 * Per-action deadline armed by goonTask from the action's option timeout. It fails the head
	 * action only if that action is still RUNING, then moves the queue on.
	 */
	private Runnable tasktimeoutRunnable = new Runnable() {	
		@Override
		public void run() {
			if(taskList.size()==0){//当前没有任务
				return;
			}
			BLEBaseAction action=taskList.get(0);
			if(action.getStatues()!=ActionStatues.RUNING) return;//考虑平台异常情况
			action.onFail(ErroCode.ERROMAP.get("timeout"));
			action.setStatues(ActionStatues.DONE);
			goonTask();
		}
	};
	private final static int SLEEPTIME=20;
	
	/**
	 * Characteristics whose notifications reach onCharactChanged, held by reference and cleared on
	 * every connection state change.
	 */
	private List<BluetoothGattCharacteristic> listenedCharacts=new ArrayList<BluetoothGattCharacteristic>();
		
	
	private void removeListCharact(){
		listenedCharacts.clear();
	}
	
	private WorkType worktype=WorkType.free;
	
	public BLEBase(Context context,MTBLEManager manager) {
		super();
		this.context=context;
		this.manager=manager;
		setBroadcast();
	}
	
	private void setBroadcast(){
		receiver=new BroadcastReceiver() {		
			@Override
			public void onReceive(Context context, Intent intent) {
				PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);
				// Turning the adapter on resumes a connectWithRssi scan in FAST mode. Turning it
				// off stops the scan loop or abandons a connection attempt, and either case is
				// reported as bleunable through onBaseConnect.
				if(intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
					int status=intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
					if(status==BluetoothAdapter.STATE_ON){//恢复蓝牙
						if(worktype==WorkType.scanning){//正在扫描过程中
							longScanBLEWithRssi(ScanMode.FAST, needrssi);
						}
					}else if(status==BluetoothAdapter.STATE_OFF){//关闭
						if(worktype==WorkType.scanning){
							handl.removeCallbacks(scanLoopStart);
							handl.removeCallbacks(scanLoopStop);
							handl.removeCallbacks(fastScanRunnable);
							handl.removeCallbacks(lowpowerScanRunnable);
							onBaseConnect(ErroCode.ERROMAP.get("bleunable"));
						}else if(worktype==WorkType.connectting){
							worktype = WorkType.free;
							onBaseConnect(ErroCode.ERROMAP.get("bleunable"));
							if(mBluetoothGatt!=null){
								mBluetoothGatt.close();//防止后面无用操作
							}
						}
					}
				}
			}
		};
		filter=new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		// Registered from the constructor, so adapter changes are seen even before the first
		// connect call.
		context.registerReceiver(receiver, filter);
	}
	/**
	 * Calls BluetoothGatt's hidden refresh method through reflection to drop the cached service
	 * table. It returns false when there is no GATT, the method's own result when it runs, and
	 * true after printing the stack trace when lookup or invocation throws.
	 */
	public boolean clearCache(){
		if(mBluetoothGatt==null)return false;
		boolean result = true;
		try {
			Method refresh = mBluetoothGatt.getClass().getMethod("refresh");
			if (refresh != null) {
				result = (Boolean) refresh.invoke(mBluetoothGatt);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Used by connect with needScan true. The first result whose address equals connectMac stops
	 * the scan, cancels the 10 s timeout and starts __connect, while a scan failure frees the
	 * object and reports scanerro.
	 */
	private ErroCode scanBLE(){
		worktype = WorkType.scanning;
		handl.postDelayed(scanTimeoutRunnable, 10000);
		manager.startScan(ScanMode.FAST, null, new MTScanCallback() {
			@Override
			public void onScanOver(ErroCode erro) {}

			@Override
			public void onScanFail(int what, String erro) {
				worktype = WorkType.free;
				handl.removeCallbacks(scanTimeoutRunnable);	
				onBaseConnect(ErroCode.ERROMAP.get("scanerro"));
			}

			@Override
			public void onScan(MTBLEDevice device) {
				if(device==null||device.getDevice().getAddress()==null)return;
				if(device.getDevice().getAddress().equals(connectMac)){
					manager.stopScan();					
					handl.removeCallbacks(scanTimeoutRunnable);					
					__connect();
				}
			}
		}, 5, 1, 0);
		return ErroCode.ERROMAP.get("OK");
	}
	
	/**
	 * Makes one connection attempt. With times=2 the counter goes 2, 1, 0 over three attempts,
	 * with reTryConnect called before the second and third, and a fourth call sees -1, frees the
	 * object and reports timeout. Any earlier GATT is closed before connectGatt with autoConnect
	 * false, and manager scanning stays paused until onBaseConnect resumes it.
	 */
	private ErroCode __connect(){
		System.out.println("connectRetryTimes->"+connectRetryTimes);
		if(connectRetryTimes<0){
			worktype = WorkType.free;
			onBaseConnect(ErroCode.ERROMAP.get("timeout"));
		}else{
			if(connectRetryTimes!=usersetconnectRetryTimes){
				reTryConnect(connectRetryTimes);
			}
			worktype = WorkType.connectting;
			manager.pauseScan(true);//连接把扫描暂停掉
			connectRetryTimes--;	
			if(mBluetoothGatt!=null){
				mBluetoothGatt.close();
			}		
			mBluetoothGatt = device.connectGatt(context, false, mGattCallback);
		}
		return ErroCode.ERROMAP.get("OK");
	}
	
	/**
	 * @fn connect
	 * @str 必须在主线程中，连接前最好先执行一次scan接口的回调。
	 * @功能描述 连接蓝牙设备 
	 * @参数描述 macStr 要连接的设备MAC，times 连接错误后尝试的连接次数
	 * @返回值 ErroCode 连接操作是否成功,操作成功不代表就连接成功了，连接成功时有回调的connect接口返回的ErroCode才是成功的。
	 * @抛出异常 无
	 */
	public ErroCode connect(String macStr,int times,boolean needScan){ 
		MTTools.logout("connect->"+macStr);
		// OK only means the attempt started; the real result arrives later through onBaseConnect.
		// worktype must be free, so a call during scanning, connecting or disconnecting returns
		// busy.
		if(!manager.mBluetoothAdapter.isEnabled()){
			return ErroCode.ERROMAP.get("bleunable");
		}
		if(worktype!=WorkType.free){
			return ErroCode.ERROMAP.get("busy");
		}
		try{
			device = manager.mBluetoothAdapter.getRemoteDevice(macStr);
		}catch (Exception e) {
			return ErroCode.ERROMAP.get("macerro");
		}			
		if(device ==null) return ErroCode.ERROMAP.get("macerro");		
		connectMac = macStr;
		usersetconnectRetryTimes = times;
		connectRetryTimes = times;
		if(needScan){
			scanBLE();
		}else{
			__connect();
		}		
		return ErroCode.ERROMAP.get("OK");
	}
	/**
	 * @fn disConnect
	 * @str 必须在主线程中
	 * @功能描述 断开蓝牙连接
	 * @参数描述 无
	 * @返回值 boolean
	 */
	public boolean disConnect(){
		System.out.println("disConnect");
		// During a scan phase nothing is connected yet, so stopping the scan and every loop and
		// timeout runnable is enough, and no callback is raised.
		if(worktype == WorkType.scanning){
			worktype = WorkType.free;
			manager.stopScan();	
			handl.removeCallbacks(scanTimeoutRunnable);	
			handl.removeCallbacks(scanLoopStart);
			handl.removeCallbacks(scanLoopStop);
			handl.removeCallbacks(fastScanRunnable);
			handl.removeCallbacks(lowpowerScanRunnable);
			return true;
		}
		// Queued actions get onCancel rather than onFail and are dropped before the link is
		// touched, so the later disconnect event finds an empty queue.
		for (BLEBaseAction action : taskList) {
			action.onCancel();
		}
		taskList.clear();
		// Without a live link the GATT is closed and cleared at once and no onManualDisConnect
		// follows; otherwise disconnect() is requested and onConnectionStateChange reports the
		// outcome.
		if(!isConnected()){	
			worktype = WorkType.free;//防止意外
			if(mBluetoothGatt!=null){				
				mBluetoothGatt.close();//意外
				mBluetoothGatt=null;
			}			
			return true;
		}
		if(mBluetoothGatt!=null){
			worktype = WorkType.disconnectting;
			mBluetoothGatt.disconnect();		
			return true;
		}
		return false;
	}
		
	/**
	 * @fn isConnected
	 * @str 必须在主线程中
	 * @功能描述 状态判断是否已经连接了当前连接的设备
	 */
	public boolean isConnected(){
		// Asks BluetoothManager for the GATT profile state of device, so the answer reflects the
		// system's view rather than this object's worktype.
		if(device==null) return false;
		return manager.mBluetoothManager.getConnectionState(device, BluetoothProfile.GATT)==BluetoothGatt.STATE_CONNECTED;
	}
	
	/**
	 * start resumes dispatch only after stop. stop only blocks later goonTask dispatch and does
	 * not interrupt the running action, whose callback will then find the queue paused.
	 */
	public void start(){
		if(setRunFlag){
			return;
		}
		setRunFlag = true;
		goonTask();
	}
	
	public void stop(){
		setRunFlag = false;
	}

	private enum WorkType{
		free,//初始
		scanning,
		disconnectting,
		connectting,
		sending
	}

	/**
	 * Rejects actions while not connected. If the queue is idle the new action starts at once;
	 * otherwise it waits behind the head.
	 */
	public ErroCode addNewAction(BLEBaseAction action){
		if(!isConnected()){
			return ErroCode.ERROMAP.get("unconnect");
		}
		if(action==null) {
			return ErroCode.ERROMAP.get("null");
		}
		taskList.add(action);
		if(!isRunning){
			goonTask();
		}
		return ErroCode.ERROMAP.get("OK");
	}	
	
	//开始下一个任务	
	private void goonTask() {
		// Each entry cancels the previous deadline first, and every early exit (paused, empty or
		// disconnected) clears isRunning so the next addNewAction restarts the queue.
		handl.removeCallbacks(tasktimeoutRunnable);
		isRunning = true;
		if(setRunFlag == false){//整个系统暂停中
			isRunning = false;
			return;
		}
		if(taskList.size()==0){
			isRunning = false;
			return;
		}
		if(!isConnected()){
			isRunning = false;
			return;
		}
		// Finished or cancelled entries anywhere in the list are pruned, and i-- keeps the index
		// on the element that shifted into the removed slot.
		for (int i = 0; i < taskList.size(); i++) {
			if(taskList.get(i).getStatues()==ActionStatues.CANCEL||taskList.get(i).getStatues()==ActionStatues.DONE){
				taskList.remove(i);
				i--;
			}
		}
		if(taskList.size()==0){
			isRunning = false;
			return;
		}
		BLEBaseAction action=taskList.get(0);
		// READCHACT, READDESCRIPTOR and READRSSI are single-shot: one request and its one callback
		// complete them.
		if(action.getActiontype()==ActionType.READCHACT){
			action.setStatues(ActionStatues.RUNING);
			handl.postDelayed(tasktimeoutRunnable, action.getOption().getTimeout());
			action.onStart();
			mBluetoothGatt.readCharacteristic(((ReadCharactAction)action).getCharact());
		}else if(action.getActiontype()==ActionType.WRITECHACT){
			handl.removeCallbacks(tasktimeoutRunnable);
			handl.postDelayed(tasktimeoutRunnable, action.getOption().getTimeout());		
			if(action.getStatues()==ActionStatues.WAITTING) {
				action.setStatues(ActionStatues.RUNING);
				action.onStart();
			}
			WriteCharactAction realaction=(WriteCharactAction) action;
			action.setStatues(ActionStatues.RUNING);
			final byte[] datas=realaction.getPerdatas();		
			if(datas==null){//已经完成所有的数据发送
				realaction.setStatues(ActionStatues.DONE);
				realaction.onSuccess();
				handl.post(new Runnable() {
					@Override
					public void run() {
						goonTask();
					}
				});
				return;
			}
			System.out.println("写特征值->"+MTTools.convertBytearrayToString(datas));
			final BluetoothGattCharacteristic sendCharact=realaction.getCharact();
			sendCharact.setValue(datas);
			realaction.onSendDatas(datas);
			mBluetoothGatt.writeCharacteristic(sendCharact);	
		}else if(action.getActiontype()==ActionType.WRITEDESCRIPTOR){
			handl.removeCallbacks(tasktimeoutRunnable);
			handl.postDelayed(tasktimeoutRunnable, action.getOption().getTimeout());
			if(action.getStatues()==ActionStatues.WAITTING) {action.onStart();}
			action.setStatues(ActionStatues.RUNING);
			WriteDescriptorAction realaction=(WriteDescriptorAction) action;
			final BluetoothGattDescriptor descriptor=realaction.getDescriptor();
			mBluetoothGatt.writeDescriptor(descriptor);
		}else if(action.getActiontype()==ActionType.READDESCRIPTOR){
			action.setStatues(ActionStatues.RUNING);
			handl.postDelayed(tasktimeoutRunnable, action.getOption().getTimeout());
			action.onStart();
			mBluetoothGatt.readDescriptor(((ReadDescriptorAction)action).getDescriptor());
		}else if(action.getActiontype()==ActionType.READRSSI){
			action.setStatues(ActionStatues.RUNING);
			handl.postDelayed(tasktimeoutRunnable, action.getOption().getTimeout());
			action.onStart();
			mBluetoothGatt.readRemoteRssi();
		}else if(action.getActiontype()==ActionType.WRITECHACTWITHACK){
			handl.removeCallbacks(tasktimeoutRunnable);
			handl.postDelayed(tasktimeoutRunnable, action.getOption().getTimeout());		
			if(action.getStatues()==ActionStatues.WAITTING){
				action.setStatues(ActionStatues.RUNING);
				action.onStart();
			}
			WriteCharactWithAckAction realaction=(WriteCharactWithAckAction) action;
			action.setStatues(ActionStatues.RUNING);
			final byte[] datas=realaction.getPerdatas();	
			if(datas==null){
				return;
			}
			final BluetoothGattCharacteristic sendCharact=realaction.getSendCharact();
			sendCharact.setValue(datas);
			realaction.onSendDatas(datas);
			mBluetoothGatt.writeCharacteristic(sendCharact);		
		}else if(action.getActiontype()==ActionType.SENDBIGDATAS){
			handl.removeCallbacks(tasktimeoutRunnable);
			handl.postDelayed(tasktimeoutRunnable, action.getOption().getTimeout());
			if(action.getStatues()==ActionStatues.WAITTING){
				action.setStatues(ActionStatues.RUNING);
				action.onStart();
			}
			SendBigDatasAction realaction=(SendBigDatasAction) action;
			action.setStatues(ActionStatues.RUNING);
			final byte[] datas=realaction.getDatas();
			if(datas==null){
				realaction.setStatues(ActionStatues.DONE);
				realaction.onSuccess();
				handl.post(new Runnable() {
					@Override
					public void run() {
						goonTask();
					}
				});
				return;
			}
			System.out.println("写入大数据->"+MTTools.convertBytearrayToString(datas));
			final BluetoothGattCharacteristic sendCharact=realaction.getSendCharact();
			sendCharact.setValue(datas);
			realaction.onSendProcess(realaction.getSendingIndex()-1);
			mBluetoothGatt.writeCharacteristic(sendCharact);	
		}else{
			action.setStatues(ActionStatues.DONE);
			action.onCancel();
			handl.post(new Runnable() {
				@Override
				public void run() {
					goonTask();
				}
			});
		}
	}
	
	/**
	 * These lookups use the current GATT and its discovered service table, and getCharact returns
	 * null when the service is absent.
	 */
	public BluetoothGattService getService(String servuuid){
		return mBluetoothGatt.getService(UUID.fromString(servuuid));
	}
	
	public BluetoothGattCharacteristic getCharact(String servuuid,String charactuuid){
		BluetoothGattService service = getService(servuuid);
		if (service == null){
			return null;
		}
		return service.getCharacteristic(UUID.fromString(charactuuid));
	}
	
	public List<BluetoothGattService> getAllServices(){		
		return mBluetoothGatt.getServices();
	}
	
	/**
	 * Adds a characteristic once, checked by reference, and enables local notification delivery
	 * with setCharacteristicNotification; the peer's client configuration descriptor is not
	 * written here.
	 */
	public void addListCharact(BluetoothGattCharacteristic characteristic){
		for (BluetoothGattCharacteristic characteristic_l : listenedCharacts) {
			if(characteristic==characteristic_l){
				return;
			}
		}
		listenedCharacts.add(characteristic);	
		mBluetoothGatt.setCharacteristicNotification(characteristic, true);
	}
	
	public void removeListCharact(BluetoothGattCharacteristic characteristic){
		listenedCharacts.remove(characteristic);	
		mBluetoothGatt.setCharacteristicNotification(characteristic, false);
	}
	
	/**
	 * Toggles local notification delivery without changing listenedCharacts, so onCharactChanged
	 * is not called for a characteristic enabled only here.
	 */
	public boolean enableNotify(BluetoothGattCharacteristic characteristic,boolean enable){
		return mBluetoothGatt.setCharacteristicNotification(characteristic, enable);
	}
	
	/**
	 * Hook called by __connect before each retry, with the counter value taken before it is
	 * decremented: 1 and then 0 when times is 2.
	 */
	protected void reTryConnect(int retryTimes){}
	
	//连接结果回调
	protected void onBaseConnect(ErroCode erro){	
		// Resumes the manager scanning that __connect paused; an override that does not call super
		// leaves scanning paused.
		manager.pauseScan(false);//连接过程中扫描被暂停了，现在把扫描开启起来
	}
	//手动断开回调
	protected void onManualDisConnect(ErroCode erro){}
	
	/**
	 * Called on the Handler thread after an unexpected drop, once the GATT has been closed.
	 */
	protected void onDisConnect(ErroCode erro){}
	
	/**
	 * Receives a copy of each notified value for listened characteristics, on the Handler thread.
	 */
	protected void onCharactChanged(BluetoothGattCharacteristic characteristic,byte[] data){}
	
	
}
