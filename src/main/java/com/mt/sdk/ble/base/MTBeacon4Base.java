/*
 * Keeps a Bluetooth GATT connection to a beacon through one data service with a write (txd) and a
 * notify (rxd) characteristic, and runs configuration and read sessions as chains of acknowledged
 * writes. connect stores the device, password and a CallBack. The inherited connection flow then
 * calls onBaseConnect, which finds both characteristics and enables notifications on rxd; once
 * that descriptor write succeeds, the device's set level decides whether the connect result is
 * reported at once or after a password check. Each session method builds its own MTBeacon4Protocol
 * parser and connects with a private CallBack whose onConnect queues the first command; each
 * parser callback then marks the pending action done and either queues the next command or
 * disconnects and reports to the caller. The fields action, callback, readid and the info buffers
 * hold one session's state, so starting a second session before the first ends overwrites them.
 */
package com.mt.sdk.ble.base;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;

import com.mt.sdk.ble.MTBLEDevice;
import com.mt.sdk.ble.MTBLEManager;
import com.mt.sdk.ble.model.BLEBaseAction;
import com.mt.sdk.ble.model.BLEBaseAction.ActionStatues;
import com.mt.sdk.ble.model.BLEBaseAction.Option;
import com.mt.sdk.ble.model.ErroCode;
import com.mt.sdk.ble.model.MTBeaconInfModel;
import com.mt.sdk.ble.model.WriteCharactWithAckAction;
import com.mt.sdk.ble.model.WriteDescriptorAction;
import com.mt.sdk.longdatas.protocol.MTBeacon4Protocol;
import com.mt.sdk.longdatas.protocol.MTBeacon4Protocol.MTBeacon4ProtocolCallBack;

import java.util.UUID;

/**
 * Adds the beacon command protocol on top of BLEBase's connection and action queue. Subclass hooks
 * are final, so the connect, characteristic and notify sequence below cannot be overridden.
 */
public class MTBeacon4Base extends BLEBase {
	
	


	/**
	 * The service that must be present after discovery; getCharacts fails the connection if it or
	 * either characteristic below is missing.
	 */
	private static final String DATA_SERVICE_UUID="0000f8f0-0000-1000-8000-00805f9b34fb";
	private static final String TXD_CHARACT_UUID="0000f8f1-0000-1000-8000-00805f9b34fb";
	private static final String RXD_CHARACT_UUID="0000f8f2-0000-1000-8000-00805f9b34fb";
	public static String[] SENDPOWERNAME={"A","B","C","D"};
	/**
	 * Number of private beacon slots; it sizes privatedeviceinf and sets how many private records
	 * readAllInf requests before it reports success.
	 */
	private static final int MAXPRIVATEID = 3;
	private Handler handl = new Handler();
	public MTBeacon4Base(Context context, MTBLEManager manager) {
		super(context, manager);
	}
	
	/**
	 * Listener for one connection, replaced on every connect call; the session methods pass their
	 * own instance, so only its onConnect carries their flow.
	 */
	public interface CallBack{
		public void onConnect(ErroCode code);
		public void onDisConnect(ErroCode code);
		public void onManualDisConnect(ErroCode code);
		public void reTryConnect(int time);
		public void onDatasRecive(BluetoothGattCharacteristic c);
	}
	/**
	 * readAllInf reports one public record plus an array of MAXPRIVATEID private records, or a
	 * single error code.
	 */
	public interface ReadInfsCallBack{
		public void onSuccess(MTBeaconInfModel publicBeaconInf,MTBeaconInfModel[] privateBeaconInfs);
		public void onFail(ErroCode erro);
	}
	public interface BaseCallBack{
		public void onSuccess();
		public void onFail(ErroCode erro);
	}
	/**
	 * String-result variant of BaseCallBack; the shown methods never take one.
	 */
	public interface SendCmdCallBack{
		public void onSuccess(String datas);
		public void onFail(ErroCode erro);
	}
	/**
	 * Set by connect and read after the notify write to choose the password path by its set level.
	 */
	private MTBLEDevice device;
	/**
	 * Password given to connect; it is only sent when the device's set level is 1.
	 */
	private String pwd;
	private CallBack callback;
	/**
	 * Commands are written to txd_charact and their acknowledgements arrive as notifications on
	 * rxd_charact; both are null until getCharacts succeeds.
	 */
	private BluetoothGattCharacteristic txd_charact;
	private BluetoothGattCharacteristic rxd_charact;
	/**
	 * Only records the arguments and starts the link; the returned code tells whether BLEBase
	 * accepted the request, while the real outcome comes later through callback.onConnect.
	 */
	public ErroCode connect(MTBLEDevice device,String pwd,int reconnecttime,boolean isconnectwhendiscnnect,CallBack callback){
		this.callback = callback;
		this.device = device;
		this.pwd = pwd;
		// Connects by MAC address, so the same MTBLEDevice object is not needed by the base class.
		return super.connect(device.getDevice().getAddress(), reconnecttime, isconnectwhendiscnnect);
	}
	/**
	 * Always returns true once the descriptor write is queued; success or failure of the notify
	 * setup, and the optional password check, arrive later in that action's callbacks.
	 */
	private boolean enableNotify(){
		// Registering rxd with the base class and enabling local notifications are both done
		// before the descriptor write, so acknowledgements are not lost once the device starts
		// notifying.
		addListCharact(rxd_charact);
		enableNotify(rxd_charact, true);
		// 00002902 is the standard Client Characteristic Configuration Descriptor; writing
		// ENABLE_NOTIFICATION_VALUE to it tells the peripheral to start sending notifications.
		BluetoothGattDescriptor descriptor = rxd_charact.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		addNewAction(new WriteDescriptorAction(descriptor, new Option(2000)) {
			
			@Override
			public void onSuccess() {
				super.onSuccess();
				// level 0: no password set on the device, connection is ready
				if(device.getSetlev()==0){
					if(callback!=null)callback.onConnect(ErroCode.ERROMAP.get("OK"));
					return;
				}
				// This parser serves only the password check; the other callbacks are left empty
				// because no other command is sent on it.
				final MTBeacon4Protocol protocol = new MTBeacon4Protocol();
				protocol.setCallBack(new MTBeacon4ProtocolCallBack() {
					
					 @Override
					 public void onVerifyPwd(boolean flag, int errcode) {
					        // The field action holds the verify action assigned below by the time
					        // the device replies, so this closes that write.
					        action.setStatues(ActionStatues.DONE);
					    if(!flag){
							if(callback!=null)callback.onConnect(ErroCode.ERROMAP.get("pwderro"));
					    	return ;
					    }else{
					    	if(callback!=null)callback.onConnect(ErroCode.ERROMAP.get("OK"));
					    } 
					}
					
					@Override
					public void onSetPublicBeaconParams(boolean flag,int errcode) {
				       
					}
					
					@Override
					public void onSetPrivateBeaconParams(boolean flag,int errcode) {
				        
					}
					
					@Override
					public void onGetVersion(String version,boolean flag,int errcode) {
						

					}
					
					@Override
					public void onGetPublicBeaconParams(MTBeaconInfModel deviceInf,boolean flag,int errcode) {
				       
					}
					
					@Override
					public void onGetPrivateBeaconParams(MTBeaconInfModel deviceInf,boolean flag,int errcode) {
				        
						
					}
					
			        @Override
			        public void unKnowDatas(byte[] datas) {
			              
			        }

					
					@Override
					public void onSetDeverlop(boolean flag,int errcode) {
						
					}
					
				});
				// level 1: the password has to be verified first
				if(device.getSetlev()==1){
					 System.out.println("密码部署,需要密码验证");
					 // The verify write waits for its reply on rxd; that reply goes to the
					 // protocol above, which calls onVerifyPwd.
					 action = new WriteCharactWithAckAction(txd_charact, rxd_charact, MTBeacon4Protocol.verifyPwd(pwd), new Option(1000)) {
						
						@Override
						public void onSuccess() {
							super.onSuccess();
						}
						
						// Reached when the write itself or its acknowledgement fails, as opposed
						// to a negative reply from the device; this reports pwdfail where a
						// rejected password reports pwderro.
						@Override
						public void onFail(ErroCode erro) {
							super.onFail(erro);
							disConnect();
							if(callback!=null)callback.onConnect(ErroCode.ERROMAP.get("pwdfail"));
				 
						}
						@Override
						public void onReciveDatas(BluetoothGattCharacteristic c,byte[] datas) {
							super.onReciveDatas(c,datas);
							// Hands the raw notification bytes to the parser, which decodes them
							// and fires the matching callback.
							protocol.reviceDatas(datas);
						}
					};
					 addNewAction(action);
				}
				
			}
			// A failed descriptor write means no acknowledgements could be received, so the link
			// is dropped after reporting enablenotifyerro.
			@Override
			public void onFail(ErroCode erro) {
				super.onFail(erro);
				if(callback!=null)callback.onConnect(ErroCode.ERROMAP.get("enablenotifyerro"));
				
				
				disConnect();
			}
		});
		return true;
	}
	/**
	 * Filled by readAllInf from the public-parameter reply, then updated with the firmware
	 * version.
	 */
	private MTBeaconInfModel publicdeviceinf;
	/**
	 * Reused across readAllInf calls; only readid is reset, so slots are overwritten in order 0 to
	 * MAXPRIVATEID-1 on each full read.
	 */
	private MTBeaconInfModel[] privatedeviceinf = new MTBeaconInfModel[MAXPRIVATEID];
	/**
	 * The single in-flight acknowledged write; every parser callback marks it DONE, and each step
	 * assigns the next write here before queuing it.
	 */
	private BLEBaseAction action;
	/**
	 * Index of the private slot being requested; also the position where the next reply is stored.
	 */
	private int readid=0;
	
	/**
	 * Returns false if the data service or either characteristic is absent, leaving the earlier
	 * characteristic fields unchanged in the missing-service case.
	 */
	private boolean getCharacts(){
		BluetoothGattService Gservice = this.getService(DATA_SERVICE_UUID);
		if(Gservice==null){
			return false;
		}
		this.txd_charact = Gservice.getCharacteristic(UUID.fromString(TXD_CHARACT_UUID));
		this.rxd_charact = Gservice.getCharacteristic(UUID.fromString(RXD_CHARACT_UUID));
		if(this.txd_charact==null||this.rxd_charact==null) {
			return false;
		}
		return true;
	}
	
	/**
	 * Called by BLEBase when the link attempt finishes; a nonzero code is passed straight through,
	 * while success moves on to characteristic lookup and then notify setup.
	 */
	@Override
	protected final void onBaseConnect(ErroCode erro) {
		super.onBaseConnect(erro);
		// Code 0 is the success value across this class; anything else is reported and the link is
		// closed.
		if(erro.getCode()!=0){
			if(null!=this.callback){
				this.callback.onConnect(erro);
			}
			disConnect();
			return ;
		}
		if(!this.getCharacts()){
			if(callback!=null)callback.onConnect(ErroCode.ERROMAP.get("getcharacterro"));
			this.disConnect();
			return;
		}
		if(!enableNotify()){
			System.out.println("enableNotify");
			if(callback!=null)callback.onConnect(ErroCode.ERROMAP.get("enablenotifyerro"));
			this.disConnect();
			return;
		}
	}
	
	/**
	 * Forwards unexpected disconnects; the session methods pass empty onDisConnect handlers, so
	 * they ignore this.
	 */
	@Override
	protected final void onDisConnect(ErroCode erro) {
		super.onDisConnect(erro);
		if(callback!=null)this.callback.onDisConnect(erro);
	}
	
	/**
	 * Manual disconnects are not forwarded to callback.
	 */
	@Override
	protected final void onManualDisConnect(ErroCode erro) {
		super.onManualDisConnect(erro);
	}
	
	@Override
	protected final void reTryConnect(int time) {
		super.reTryConnect(time);
		if(callback!=null)this.callback.reTryConnect(time);
	}
	
	/**
	 * 配置公有参数
	 */
	public boolean setPublicParamters(MTBLEDevice device,String pwd,final MTBeaconInfModel info,final BaseCallBack cb){
		// Sequence: connect, write public parameters, then based on info.getNewpwd() either finish
		// (null), send setDeverlop with 65 (empty string) or send setDeverlop with 66 and the new
		// password; the final reply disconnects and reports. For example, a non-empty new password
		// gives three steps: connect, parameter write, then a password write.
		final MTBeacon4Protocol protocol = new MTBeacon4Protocol();
		protocol.setCallBack(new MTBeacon4ProtocolCallBack() {
			
			@Override
			public void onSetPublicBeaconParams(boolean flag,int errcode) {
				// Closes the parameter write before deciding whether a second write follows.
				action.setStatues(ActionStatues.DONE);
			    if(!flag){
					disConnect();
					if(cb!=null)cb.onFail(ErroCode.ERROMAP.get("setpublicparamsfail"));
					return ;
			    }else{
			    	// A null new password means only the parameters change, so the session ends
			    	// here with success.
			    	if(info.getNewpwd()==null){
			    		disConnect();
			    		if(cb!=null)cb.onSuccess();
			    		return ;
			    	}
			    	// An empty string and a non-empty string both lead to a setDeverlop write and
			    	// differ only in the code and argument sent.
			    	if(info.getNewpwd().length()==0){
			    		action = new WriteCharactWithAckAction(txd_charact, rxd_charact, MTBeacon4Protocol.setDeverlop(65,null), new Option(1000)) {
				    		
				    		@Override
				    		public void onSuccess() {
				    			super.onSuccess();
				    			
				    		}
				    		
				    		@Override
				    		public void onFail(ErroCode erro) {
				    			super.onFail(erro);
				    			disConnect();
				    			if(cb!=null)cb.onFail(ErroCode.ERROMAP.get("setpublicparamsfail"));
				    		}
				    		@Override
				    		public void onReciveDatas(BluetoothGattCharacteristic c,byte[] datas) {
				    			super.onReciveDatas(c,datas);
				    			protocol.reviceDatas(datas);
				    		}
				    	};
			    	}else{
			    		action = new WriteCharactWithAckAction(txd_charact, rxd_charact, MTBeacon4Protocol.setDeverlop(66,info.getNewpwd()), new Option(1000)) {

							@Override
				    		public void onSuccess() {
				    			super.onSuccess();
				    		}
				    		
				    		@Override
				    		public void onFail(ErroCode erro) {
				    			super.onFail(erro);
				    			disConnect();
				    			if(cb!=null)cb.onFail(ErroCode.ERROMAP.get("setpublicparamsfail"));
				    		}
				    		@Override
				    		public void onReciveDatas(BluetoothGattCharacteristic c,byte[] datas) {
				    			super.onReciveDatas(c,datas);
				    			protocol.reviceDatas(datas);
				    		}
			    		};
			    	}
			    	// Queues whichever of the two setDeverlop writes was built above; its reply
			    	// comes back as onSetDeverlop.
			    	addNewAction(action);
			    } 
			}
			
			@Override
			public void onGetVersion(String version, boolean flag,int errcode) {
				action.setStatues(ActionStatues.DONE);
			}
			
			@Override
			public void onGetPublicBeaconParams(MTBeaconInfModel deviceInf, boolean flag,int errcode) {
				action.setStatues(ActionStatues.DONE);
			}
			@Override
			public void onGetPrivateBeaconParams(MTBeaconInfModel deviceInf, boolean flag,int errcode) {
				action.setStatues(ActionStatues.DONE);
			}
			
			
			@Override
			public void onVerifyPwd(boolean flag,int errcode) {
				action.setStatues(ActionStatues.DONE);
				if(!flag){
					disConnect();
					if(cb!=null)cb.onFail(ErroCode.ERROMAP.get("pwderro"));
			    	return ;
			    }else{
			    	action = new WriteCharactWithAckAction(txd_charact, rxd_charact, MTBeacon4Protocol.setPublicBeaconParams(info), new Option(1000)) {
			    		
			    		@Override
			    		public void onSuccess() {
			    			super.onSuccess();
			    			
			    			
			    		}
			    		
			    		@Override
			    		public void onFail(ErroCode erro) {
			    			super.onFail(erro);
			    			disConnect();
			    			if(cb!=null)cb.onFail(ErroCode.ERROMAP.get("setpublicparamsfail"));
			    		}
			    		@Override
			    		public void onReciveDatas(BluetoothGattCharacteristic c,byte[] datas) {
			    			super.onReciveDatas(c,datas);
			    			protocol.reviceDatas(datas);
			    		}
			    	};
			    	addNewAction(action);
			    } 
			}
			@Override
			public void onSetPrivateBeaconParams(boolean flag,int errcode) {
				
				
			}
			
	        @Override
	        public void unKnowDatas(byte[] datas) {
	              
	        }

			
			@Override
			public void onSetDeverlop(boolean flag,int errcode) {
				// Last step of the session: the link is closed before the caller is told, whatever
				// the result.
				action.setStatues(ActionStatues.DONE);
				disConnect();
			    if(!flag){
					if(cb!=null)cb.onFail(ErroCode.ERROMAP.get("setpublicparamsfail"));
			    }else{
			    	if(cb!=null)cb.onSuccess();
			    }
			}
		});
		// Retries once, and does not reconnect after a disconnect, so a dropped link ends the
		// session; this inner callback replaces any earlier one.
		ErroCode erro=connect(device, pwd,1,false, new CallBack() {
			
			@Override
			public void reTryConnect(int time) {
				
			}
			
			@Override
			public void onManualDisConnect(ErroCode erro) {
				
			}
			
			@Override
			public void onDisConnect(ErroCode erro) {
				
			}
			
			@Override
			public void onDatasRecive(BluetoothGattCharacteristic c) {
				
			}
			
			@Override
			public void onConnect(ErroCode erro) {
				// Connect failures, including a rejected password from enableNotify, are reported
				// as connnectfail, and the original code is not passed on.
				if(erro.getCode()!=0){
					if(cb!=null)cb.onFail(ErroCode.ERROMAP.get("connnectfail"));
					return ;
				}
				// First command of the session; by now notifications are on and any password check
				// has passed, so the write can expect its reply on rxd.
				action = new WriteCharactWithAckAction(txd_charact, rxd_charact, MTBeacon4Protocol.setPublicBeaconParams(info), new Option(1000)) {
		    		
		    		@Override
		    		public void onSuccess() {
		    			super.onSuccess();
		    			
		    		}
		    		
		    		@Override
		    		public void onFail(ErroCode erro) {
		    			super.onFail(erro);
		    			disConnect();
		    			if(cb!=null)cb.onFail(ErroCode.ERROMAP.get("setpublicparamsfail"));
		    		}
		    		@Override
		    		public void onReciveDatas(BluetoothGattCharacteristic c,byte[] datas) {
		    			super.onReciveDatas(c,datas);
		    			protocol.reviceDatas(datas);
		    		}
		    	};
		    	addNewAction(action);
			}
		});
		// true only means the connection request was accepted; the session result still comes
		// through cb.
		if(erro.getCode()==0)return true;
		return false;
	}
	
	/**
	 * Sends one setDeverlop write with code 67 and no argument after connecting with pwd2, then
	 * disconnects and reports the reply.
	 */
	public boolean setUndevelop(MTBLEDevice device,final String pwd2,final BaseCallBack cb){
		final MTBeacon4Protocol protocol = new MTBeacon4Protocol();
		protocol.setCallBack(new MTBeacon4ProtocolCallBack() {
			
			@Override
			public void onSetPublicBeaconParams(boolean flag,int errcode) {
				action.setStatues(ActionStatues.DONE);
			}
			
			@Override
			public void onGetVersion(String version, boolean flag,int errcode) {
				action.setStatues(ActionStatues.DONE);
			}
			
			@Override
			public void onGetPublicBeaconParams(MTBeaconInfModel deviceInf, boolean flag,int errcode) {
				action.setStatues(ActionStatues.DONE);
			}
			@Override
			public void onGetPrivateBeaconParams(MTBeaconInfModel deviceInf, boolean flag,int errcode) {
				action.setStatues(ActionStatues.DONE);
			}
			
			
			@Override
			public void onVerifyPwd(boolean flag,int errcode) {
				action.setStatues(ActionStatues.DONE);
				if(!flag){
					disConnect();
					if(cb!=null)cb.onFail(ErroCode.ERROMAP.get("pwderro"));
			    	return ;
			    }else{
			    	action = new WriteCharactWithAckAction(txd_charact, rxd_charact, MTBeacon4Protocol.setDeverlop(67,null), new Option(1000)) {
			    		
			    		@Override
			    		public void onSuccess() {
			    			super.onSuccess();
			    			
			    			
			    		}
			    		
			    		@Override
			    		public void onFail(ErroCode erro) {
			    			super.onFail(erro);
			    			disConnect();
			    			if(cb!=null)cb.onFail(ErroCode.ERROMAP.get("setdevelopfail"));
			    		}
			    		@Override
			    		public void onReciveDatas(BluetoothGattCharacteristic c,byte[] datas) {
			    			super.onReciveDatas(c,datas);
			    			protocol.reviceDatas(datas);
			    		}
			    	};
			    	addNewAction(action);
			    } 
			}
			@Override
			public void onSetPrivateBeaconParams(boolean flag,int errcode) {
				
				
			}
			
	        @Override
	        public void unKnowDatas(byte[] datas) {
	              
	        }

			
			@Override
			public void onSetDeverlop(boolean flag,int errcode) {
				// Ends the session with the reply's flag deciding between onFail and onSuccess;
				// disconnect happens first in both cases.
				action.setStatues(ActionStatues.DONE);
				disConnect();
			    if(!flag){
					if(cb!=null)cb.onFail(ErroCode.ERROMAP.get("setpublicparamsfail"));
			    }else{
			    	if(cb!=null)cb.onSuccess();
			    }
			}
		});
		// Same single-retry, no-auto-reconnect connection as the other sessions; pwd2 is used for
		// the password check when the device's set level is 1.
		ErroCode erro=connect(device, pwd2,1,false, new CallBack() {
			
			@Override
			public void reTryConnect(int time) {
				
			}
			
			@Override
			public void onManualDisConnect(ErroCode erro) {
				
			}
			
			@Override
			public void onDisConnect(ErroCode erro) {
				
			}
			
			@Override
			public void onDatasRecive(BluetoothGattCharacteristic c) {
				
			}
			
			@Override
			public void onConnect(ErroCode erro) {
				if(erro.getCode()!=0){
					if(cb!=null)cb.onFail(ErroCode.ERROMAP.get("connnectfail"));
					return ;
				}
				// A write or acknowledgement failure on this step reports setdevelopfail, while a
				// negative reply from the device is reported through onSetDeverlop.
				action = new WriteCharactWithAckAction(txd_charact, rxd_charact, MTBeacon4Protocol.setDeverlop(67,null), new Option(1000)) {
		    		
		    		@Override
		    		public void onSuccess() {
		    			super.onSuccess();
		    			
		    		}
		    		
		    		@Override
		    		public void onFail(ErroCode erro) {
		    			super.onFail(erro);
		    			disConnect();
		    			if(cb!=null)cb.onFail(ErroCode.ERROMAP.get("setdevelopfail"));
		    		}
		    		@Override
		    		public void onReciveDatas(BluetoothGattCharacteristic c,byte[] datas) {
		    			super.onReciveDatas(c,datas);
		    			protocol.reviceDatas(datas);
		    		}
		    	};
		    	addNewAction(action);
			}
		});
		// Returns whether the connection request started, not whether the setting was applied.
		if(erro.getCode()==0){
			
			return true;
		}
		return false;
	}
	
	
	/**
	 * Two-step session: connect, write info as private beacon parameters, then disconnect and
	 * report the device's reply through onSetPrivateBeaconParams.
	 */
	public boolean setPrivateParamters(MTBLEDevice device,String pwd,final MTBeaconInfModel info,final BaseCallBack cb){
				final MTBeacon4Protocol protocol = new MTBeacon4Protocol();
				protocol.setCallBack(new MTBeacon4ProtocolCallBack() {
					
					@Override
					public void onSetPublicBeaconParams(boolean flag,int errcode) {
					}
					
					@Override
					public void onGetVersion(String version, boolean flag,int errcode) {
						action.setStatues(ActionStatues.DONE);
					}
					
					@Override
					public void onGetPublicBeaconParams(MTBeaconInfModel deviceInf, boolean flag,int errcode) {
						action.setStatues(ActionStatues.DONE);
					}
					@Override
					public void onGetPrivateBeaconParams(MTBeaconInfModel deviceInf, boolean flag,int errcode) {
						action.setStatues(ActionStatues.DONE);
					}
					
					
					@Override
					public void onVerifyPwd(boolean flag,int errcode) {
						action.setStatues(ActionStatues.DONE);
						if(!flag){
							disConnect();
							if(cb!=null)cb.onFail(ErroCode.ERROMAP.get("pwderro"));
							return ;
						}
						action = new WriteCharactWithAckAction(txd_charact, rxd_charact, MTBeacon4Protocol.setPrivateBeaconParams(info), new Option(1000)) {
				    		
				    		@Override
				    		public void onSuccess() {
				    			super.onSuccess();
				    			
				    		}
				    		
				    		@Override
				    		public void onFail(ErroCode erro) {
				    			super.onFail(erro);
				    			disConnect();
				    			if(cb!=null)cb.onFail(ErroCode.ERROMAP.get("setprivateparamsfail"));
				    		}
				    		@Override
				    		public void onReciveDatas(BluetoothGattCharacteristic c,byte[] datas) {
				    			super.onReciveDatas(c,datas);
				    			protocol.reviceDatas(datas);
				    		}
				    	};
				    	addNewAction(action);
					}
					@Override
					public void onSetPrivateBeaconParams(boolean flag,int errcode) {
						// Disconnects before calling back so the caller sees the link already
						// closing whether the write succeeded or not.
						action.setStatues(ActionStatues.DONE);
						disConnect();
						if(!flag){
							if(cb!=null)cb.onFail(ErroCode.ERROMAP.get("setprivateparamsfail"));
							return ;
						}
						if(cb!=null)cb.onSuccess();
					}
				
			        @Override
			        public void unKnowDatas(byte[] datas) {
			              
			        }

					
					@Override
					public void onSetDeverlop(boolean flag,int errcode) {
						
					}
					
				});
				// On success the inner onConnect below sends the parameter write; on failure cb
				// gets connnectfail.
				ErroCode erro=connect(device, pwd,1,false, new CallBack() {
					
					@Override
					public void reTryConnect(int time) {
						
					}
					
					@Override
					public void onManualDisConnect(ErroCode erro) {
						
					}
					
					@Override
					public void onDisConnect(ErroCode erro) {
						
					}
					
					@Override
					public void onDatasRecive(BluetoothGattCharacteristic c) {
						
					}
					
					@Override
					public void onConnect(ErroCode erro) {
						if(erro.getCode()!=0){
							if(cb!=null)cb.onFail(ErroCode.ERROMAP.get("connnectfail"));
							return ;
						}
						// The acknowledged write's own failure, such as a missing reply, reports
						// setprivateparamsfail and disconnects.
						action = new WriteCharactWithAckAction(txd_charact, rxd_charact, MTBeacon4Protocol.setPrivateBeaconParams(info), new Option(1000)) {
				    		
				    		@Override
				    		public void onSuccess() {
				    			super.onSuccess();
				    			
				    		}
				    		
				    		@Override
				    		public void onFail(ErroCode erro) {
				    			super.onFail(erro);
				    			disConnect();
				    			if(cb!=null)cb.onFail(ErroCode.ERROMAP.get("setprivateparamsfail"));
				    		}
				    		@Override
				    		public void onReciveDatas(BluetoothGattCharacteristic c,byte[] datas) {
				    			super.onReciveDatas(c,datas);
				    			protocol.reviceDatas(datas);
				    		}
				    	};
				    	addNewAction(action);
					}
				});
				if(erro.getCode()==0)return true;
				return false;
	}
	/**
	 * Reads in fixed order: public parameters, then version, then private slots 0 to
	 * MAXPRIVATEID-1, each step queued from the previous reply; with MAXPRIVATEID 3 that is five
	 * writes after connect.
	 */
	public boolean readAllInf(MTBLEDevice device,String pwd,final ReadInfsCallBack cb){
		// Restarts the slot counter so the private requests begin at slot 0.
		this.readid=0;
		final MTBeacon4Protocol protocol = new MTBeacon4Protocol();
		protocol.setCallBack(new MTBeacon4ProtocolCallBack() {
			
			@Override
			public void onSetPublicBeaconParams(boolean flag,int errcode) {
			}
			
			@Override
			public void onGetVersion(String version, boolean flag,int errcode) {
				action.setStatues(ActionStatues.DONE);
				
			    if(!flag){
					disConnect();
					if(cb!=null)cb.onFail(ErroCode.ERROMAP.get("readversionderro"));
			    	return ;
			    }else{
			    	// The version is stored on the public record, so the read stops if that record
			    	// was not set.
			    	if(publicdeviceinf==null){
			    		disConnect();
			    		return;
			    	}
			    	// The version is merged into the public record rather than returned
			    	// separately.
			    	publicdeviceinf.setVersion(version);
			    	// Starts the private-slot loop at readid, which is 0 here after the reset in
			    	// readAllInf.
			    	action = new WriteCharactWithAckAction(txd_charact, rxd_charact, MTBeacon4Protocol.getPrivateBeaconParams(readid), new Option(1000)) {
			    		
			    		@Override
			    		public void onSuccess() {
			    			super.onSuccess();
			    			
			    		}
			    		
			    		@Override
			    		public void onFail(ErroCode erro) {
			    			super.onFail(erro);
			    			disConnect();
			    			if(cb!=null)cb.onFail(ErroCode.ERROMAP.get("readprivateparamsfail"));
			    		}
			    		@Override
			    		public void onReciveDatas(BluetoothGattCharacteristic c,byte[] datas) {
			    			super.onReciveDatas(c,datas);
			    			protocol.reviceDatas(datas);
			    		}
			    	};
			    	addNewAction(action);
			    }  
			}
			
			@Override
			public void onGetPublicBeaconParams(MTBeaconInfModel deviceInf, boolean flag,int errcode) {
				action.setStatues(ActionStatues.DONE);
				System.out.println("onGetPublicBeaconParams");
			    if(!flag){
					disConnect();
					if(cb!=null)cb.onFail(ErroCode.ERROMAP.get("readpublicparamsfail"));
			    	return ;
			    }else{
			      // Keeps the device's record so the version can be added to it and it can be
			      // returned at the end.
			      publicdeviceinf = deviceInf;
			      // The version request is only sent after public parameters arrive, keeping one
			      // write in flight at a time.
			      action = new WriteCharactWithAckAction(txd_charact, rxd_charact, MTBeacon4Protocol.getVersion(), new Option(1000)) {
			    		
			    		@Override
			    		public void onSuccess() {
			    			super.onSuccess();
			    			
			    		}
			    		
			    		@Override
			    		public void onFail(ErroCode erro) {
			    			super.onFail(erro);
			    			disConnect();
			    			if(cb!=null)cb.onFail(ErroCode.ERROMAP.get("readversionderro"));
			    		}
			    		@Override
			    		public void onReciveDatas(BluetoothGattCharacteristic c,byte[] datas) {
			    			System.out.println("onReciveDatas");
			    			super.onReciveDatas(c,datas);
			    			protocol.reviceDatas(datas);
			    		}
			    	};
			    	addNewAction(action);
			    } 
			}
			@Override
			public void onGetPrivateBeaconParams(MTBeaconInfModel deviceInf, boolean flag,int errcode) {
				
				action.setStatues(ActionStatues.DONE);
			    if(!flag){
					disConnect();
					if(cb!=null)cb.onFail(ErroCode.ERROMAP.get("readprivateparamsfail"));
			    	return ;
			    }
			    // Stores the reply in the slot that was requested, then advances; e.g. after slot
			    // 2 readid becomes 3, which equals the array length, so the loop ends.
			    privatedeviceinf[readid]=deviceInf;
			    ++readid;
			    // Stopping at the array length keeps the index within privatedeviceinf and marks
			    // the point where every slot has been filled.
			    if(readid>=privatedeviceinf.length){
			    	disConnect();
			    	if(cb!=null)cb.onSuccess(publicdeviceinf, privatedeviceinf);
			    	return ;
			    }
			    // Requests the next slot with the already incremented readid, so each index is
			    // asked for once.
			    action = new WriteCharactWithAckAction(txd_charact, rxd_charact, MTBeacon4Protocol.getPrivateBeaconParams(readid), new Option(1000)) {
		    		
		    		@Override
		    		public void onSuccess() {
		    			super.onSuccess();
		    		}
		    		
		    		@Override
		    		public void onFail(ErroCode erro) {
		    			super.onFail(erro);
		    			disConnect();
		    			if(cb!=null)cb.onFail(ErroCode.ERROMAP.get("readprivateparamsfail"));
		    		}
		    		@Override
		    		public void onReciveDatas(BluetoothGattCharacteristic c,byte[] datas) {
		    			super.onReciveDatas(c,datas);
		    			protocol.reviceDatas(datas);
		    		}
		    	};
		    	addNewAction(action);
			}
			
			
			@Override
			public void onVerifyPwd(boolean flag,int errcode) {
			}
			@Override
			public void onSetPrivateBeaconParams(boolean flag,int errcode) {
			}
		
	        @Override
	        public void unKnowDatas(byte[] datas) {
	              
	        }

			
			@Override
			public void onSetDeverlop(boolean flag,int errcode) {
				
			}
			
		});
		// Unlike the other sessions, a connect failure here passes the original error code to cb.
		ErroCode erro=connect(device, pwd,1,false, new CallBack() {
			
			@Override
			public void reTryConnect(int time) {
				
			}
			
			@Override
			public void onManualDisConnect(ErroCode erro) {
				
			}
			
			@Override
			public void onDisConnect(ErroCode erro) {
				
			}
			
			@Override
			public void onDatasRecive(BluetoothGattCharacteristic c) {
				
			}
			
			@Override
			public void onConnect(ErroCode erro) {
				if(erro.getCode()!=0){
					if(cb!=null)cb.onFail(erro);
					return ;
				}
				// The first read; its reply drives the whole chain through
				// onGetPublicBeaconParams.
				action = new WriteCharactWithAckAction(txd_charact, rxd_charact, MTBeacon4Protocol.getPublicBeaconParams(), new Option(1000)) {
		    		
		    		@Override
		    		public void onSuccess() {
		    			super.onSuccess();
		    			
		    		}
		    		
		    		@Override
		    		public void onFail(ErroCode erro) {
		    			super.onFail(erro);
		    			disConnect();
		    			if(cb!=null)cb.onFail(ErroCode.ERROMAP.get("readpublicparamsfail"));
		    		}
		    		@Override
		    		public void onReciveDatas(BluetoothGattCharacteristic c,byte[] datas) {
		    			super.onReciveDatas(c,datas);
		    			protocol.reviceDatas(datas);
		    		}
		    	};
		    	addNewAction(action);
			}
		});
		// As in the other sessions, the boolean only reflects whether the connection request
		// started.
		if(erro.getCode()==0)return true;
		return false;
	}
	
}
