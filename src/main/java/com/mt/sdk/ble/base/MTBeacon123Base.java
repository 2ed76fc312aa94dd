/*
 * Drives a beacon over BLE by reading and writing characteristics of one GATT service, and by
 * sending text AT commands on another characteristic that also answers through notifications.
 * connect stores the caller's callback, device and password, then the base class opens the link.
 * onBaseConnect looks up the five characteristics, and enableNotify turns on notifications for the
 * command characteristic; when the device's setlev is 1, it also checks the password before
 * reporting success. readAllInf, sendATCMD, setAllParamters and setCommParamters each open their
 * own connection and, once connected, queue a chain of actions through addNewAction; the last
 * handler in each chain reports the result and disconnects. The instance holds one callback,
 * device and password at a time, so a later connect replaces those of an earlier one.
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
import com.mt.sdk.ble.model.ErroCode;
import com.mt.sdk.ble.model.MTBeaconInfModel;
import com.mt.sdk.ble.model.ReadCharactAction;
import com.mt.sdk.ble.model.WriteCharactAction;
import com.mt.sdk.ble.model.WriteCharactWithAckAction;
import com.mt.sdk.ble.model.WriteDescriptorAction;
import com.mt.sdk.tools.MTTools;

import java.util.Locale;
import java.util.UUID;

public class MTBeacon123Base extends BLEBase 
{
	/**
	 * The service and the five characteristics below are looked up by these UUID strings in
	 * getCharacts; a device that lacks any of them fails to connect with getcharacterro.
	 */
	private static final String USER_SERVICE_UUID = "0000fae0-0000-1000-8000-00805f9b34fb";
	private static final String UUID_CHARACT_UUID = "0000fae1-0000-1000-8000-00805f9b34fb";
	private static final String MAJOR_CHARACT_UUID = "0000fae2-0000-1000-8000-00805f9b34fb";
	private static final String MINOR_CHARACT_UUID = "0000fae3-0000-1000-8000-00805f9b34fb";
	private static final String MEASURED_CHARACT_UUID = "0000fae4-0000-1000-8000-00805f9b34fb";
	private static final String ATCMD_CHARACT_UUID = "0000fae5-0000-1000-8000-00805f9b34fb";
	/**
	 * Letters used in the AT+POWE[...] set command, indexed by the model's send power. readAllInf
	 * maps the reply letter back with datas[7]-0x41, so A is 0, B is 1 and C is 2, and only 0 to 2
	 * index this array.
	 */
	public static String[] SENDPOWERNAME = new String[]{"A","B","C"};
	
	/**
	 * Connection events for one link; connect keeps a single instance in the callback field.
	 * onConnect carries code 0 once the link, notifications and any password check are done, or
	 * the error key of the step that failed. This class does not call onManualDisConnect or
	 * onDatasRecive.
	 */
	public interface CallBack
	{
		void onConnect(ErroCode code);
		void onDisConnect(ErroCode code);
		void onManualDisConnect(ErroCode code);
		void onDatasRecive(BluetoothGattCharacteristic charact);
		void reTryConnect(int num);
	}
	
	/**
	 * Result of readAllInf: onSuccess gets a one-element array holding the filled model, and
	 * onFail gets an ERROMAP key or the connect code itself.
	 */
	public interface ReadInfsCallBack
	{
		void onSuccess(MTBeaconInfModel[] infs);
		void onFail(ErroCode code);
	}
	
	/**
	 * Result of sendATCMD: onSuccess gets the device's reply, decoded as a String with the
	 * platform default charset.
	 */
	public interface SendCmdCallBack
	{
		void onSuccess(String recivecmd);
		void onFail(ErroCode code);
	}
	
	/**
	 * Result of setAllParamters and setCommParamters, with no payload on success.
	 */
	public interface BaseCallBack
	{
		void onSuccess();
		void onFail(ErroCode code);
	}
	
	/**
	 * Filled by getCharacts after each successful link; they are null until onBaseConnect has
	 * found them, and the read and write chains rely on them.
	 */
	private BluetoothGattCharacteristic uuid_charact;
	private BluetoothGattCharacteristic major_charact;
	private BluetoothGattCharacteristic minor_charact;
	private BluetoothGattCharacteristic measured_charact;
	/**
	 * Command characteristic: AT commands are written to it and replies come back on it as
	 * notifications, which is why every WriteCharactWithAckAction uses it as both target and
	 * listener.
	 */
	private BluetoothGattCharacteristic atcmd_charact;
	
	/**
	 * Set by connect and read by the connection events and the password step; each helper method
	 * overwrites it with its own anonymous CallBack.
	 */
	private CallBack callback;
	private Handler handl;
	private MTBLEDevice device;
	/**
	 * Sent as AT+PWD[...] when the device reports setlev 1; a null value is concatenated as the
	 * text null.
	 */
	private String pwd;
	
	/**
	 * new Handler() binds to the Looper of the calling thread, so the object must be built on a
	 * thread that has one, such as the main thread.
	 */
	public MTBeacon123Base(Context cont,MTBLEManager manager) 
	{
		super(cont,manager);
		handl=new Handler();
	}
	
	/**
	 * The fields are set before super.connect because onBaseConnect and the notification handlers
	 * read them later. The return value only tells whether the link attempt started; the outcome
	 * arrives through callback.onConnect.
	 */
	public ErroCode connect(MTBLEDevice device,String ibpwd,int timeout, boolean autoconnect,CallBack callback)
	{
		this.callback=callback;
		this.device=device;
		this.pwd=ibpwd;
		return super.connect(device.getDevice().getAddress(), timeout, autoconnect);
	}


	/**
	 * Registers the command characteristic, enables its notifications locally and queues a
	 * descriptor write that enables them on the device. The rest of the connect sequence runs in
	 * the action's handlers, so this returns true without waiting for them.
	 */
	private boolean enableNotify()
	{
		addListCharact(atcmd_charact);
		{ 	
	        // 开启属性通道
			enableNotify(atcmd_charact, true);

			
			// Writing ENABLE_NOTIFICATION_VALUE to this descriptor lets the device push replies;
			// the ack-based actions read their replies from those notifications.
			BluetoothGattDescriptor des = atcmd_charact.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
			des.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			
			addNewAction(new WriteDescriptorAction(des,new BLEBaseAction.Option(2000)) 
			{

				@Override
				public void onFail(ErroCode code) {
					super.onFail(code);
					if(callback!=null)
					{
						callback.onConnect(ErroCode.ERROMAP.get("enablenotifyerro"));
					}
					// On failure, the caller gets enablenotifyerro first, and only then is the
					// link closed.
					disConnect();
				}

				@Override
				public void onSuccess() 
				{
					super.onSuccess();
					addTolisten();

					// setlev 0 reports success straight away, while setlev 1 first checks the
					// password. For any other value neither branch runs, and onConnect is not
					// called from here.
					if(device.getSetlev()==0)//不需要密码
					{
						if(callback!=null)
						{
							callback.onConnect(ErroCode.ERROMAP.get("OK"));
						}
					}
					else if(device.getSetlev()==1)//密码部署
					{
						System.out.println("密码部署,需要密码验证");
						
						// A password 1234 gives the command AT+PWD[1234]. The reply must equal
						// OK+USER followed by CR LF exactly; anything else is treated as a wrong
						// password.
						String pwdcmd="AT+PWD["+pwd+"]";
						addNewAction(new WriteCharactWithAckAction(atcmd_charact, atcmd_charact, pwdcmd.getBytes(), new BLEBaseAction.Option(1000))
						{
							@Override
							public void onReciveDatas(BluetoothGattCharacteristic charact, byte[] datas) 
							{
								super.onReciveDatas(charact, datas);
								// Marks the action DONE as soon as any reply arrives, before
								// checking it. A rejected password is handled here with pwderro,
								// while onFail below reports pwdfail.
								setStatues(ActionStatues.DONE);
								
								String ackcmd=new String(datas);
								System.out.println("ackcmd->"+ackcmd);
								
								if(!ackcmd.equals("OK+USER\r\n"))
								{
									disConnect();

									if(callback!=null)
									{
										callback.onConnect(ErroCode.ERROMAP.get("pwderro"));
									}
								}
								else
								{
									if(callback!=null)
									{
										callback.onConnect(ErroCode.ERROMAP.get("OK"));
									}
								}
								
								
							}						

							@Override
							public void onFail(ErroCode code) {
								super.onFail(code);
								disConnect();
								System.out.println("onFail->"+code.toString());
								if(callback!=null)
								{
									callback.onConnect(ErroCode.ERROMAP.get("pwdfail"));
								}
							}
							
						});
						
					}

					
				}
				
			});
			
		}
		return true;
	}
	
	/**
	 * Registers the command characteristic again once notifications are on; enableNotify already
	 * added it before the descriptor write.
	 */
	private void addTolisten()
	{
		addListCharact(atcmd_charact);
	}
	
	/**
	 * Steps run in order: link result, characteristic lookup, then notification setup. Each
	 * failing step reports its own error and disconnects, so later steps do not run on that link.
	 */
	@Override
	protected final void onBaseConnect(ErroCode code) {
		super.onBaseConnect(code);
		if(code.getCode()!=0)
		{
			if(callback!=null)
			{
				callback.onConnect(code);
			}
			
			disConnect();
			return;
		}
		
		if(!getCharacts())
		{
			if(callback!=null)
			{
				callback.onConnect(ErroCode.ERROMAP.get("getcharacterro"));
			}
			
			disConnect();
			
			return;
		}
		
		// enableNotify returns true in every path, so failures of the notification step reach the
		// caller through the descriptor action's onFail instead of this branch.
		if(!enableNotify())//开启notify失败
		{
			System.out.println("enableNotify");
			disConnect();
			
			if(callback!=null)
			{
				callback.onConnect(ErroCode.ERROMAP.get("enablenotifyerro"));
			}
		}
		
	}

	
	
	@Override
	protected final void onDisConnect(ErroCode code) {
		super.onDisConnect(code);
		if(callback!=null)
		{
			callback.onDisConnect(code);
		}
		
	}
	
	@Override
	protected final void onManualDisConnect(ErroCode code) {
		super.onManualDisConnect(code);
	}
	
	
	@Override
	protected final void reTryConnect(int num) {
		super.reTryConnect(num);
		if(callback!=null)
		{
			callback.reTryConnect(num);
		}
		
	}
	
	

	/**
	 * Returns false when the service or any of the five characteristics is missing; when it
	 * returns true, all five fields are non-null. Each call overwrites the values from an earlier
	 * lookup.
	 */
	private boolean getCharacts()
	{
		BluetoothGattService mysev=getService(USER_SERVICE_UUID);
		if(mysev==null)
			return false;
		
		uuid_charact=mysev.getCharacteristic(UUID.fromString(UUID_CHARACT_UUID));
		major_charact=mysev.getCharacteristic(UUID.fromString(MAJOR_CHARACT_UUID));
		minor_charact=mysev.getCharacteristic(UUID.fromString(MINOR_CHARACT_UUID));
		measured_charact=mysev.getCharacteristic(UUID.fromString(MEASURED_CHARACT_UUID));
		atcmd_charact=mysev.getCharacteristic(UUID.fromString(ATCMD_CHARACT_UUID));
		
		if(uuid_charact==null||major_charact==null||minor_charact==null||measured_charact==null||atcmd_charact==null)
			return false;
			
		
		return true;
	}
	
	
	
	
	/**
	 * Opens a one-off connection (timeout 1, no auto-connect) and, once connected, queues seven
	 * actions in order: reads of UUID, major, minor and measured power, then the AT+POWE?,
	 * AT+ADVI? and AT+VERS queries. Results collect in a single model, and only the AT+VERS reply
	 * reports success and closes the link. The boolean only tells whether the connection attempt
	 * started.
	 */
	public boolean readAllInf(final MTBLEDevice device,String ibpwd,final ReadInfsCallBack readCallBack)
	{
		final MTBeaconInfModel beaconinf=new MTBeaconInfModel();
		ErroCode code=connect(device, ibpwd, 1, false, new CallBack() 
		{
			
			@Override
			public void reTryConnect(int times) {
				
			}
			
			@Override
			public void onManualDisConnect(ErroCode code) {
				
			}
			
			@Override
			public void onDisConnect(ErroCode code) {
				
			}
			
			@Override
			public void onDatasRecive(BluetoothGattCharacteristic charact) {
				
			}
			
			@Override
			public void onConnect(ErroCode code) {
				// Passes the connect code itself to the caller rather than a readAllInf-specific
				// key.
				if(code.getCode()!=0)
				{
					if(readCallBack!=null)
					{
						readCallBack.onFail(code);
					}
					
					
					return;//连接不成功，停止
				}

				addNewAction(new ReadCharactAction(uuid_charact, new BLEBaseAction.Option(1000)) 
				{

					@Override
					public void onReadDatas(BluetoothGattCharacteristic charact, byte[] datas) {
						super.onReadDatas(charact, datas);
						// A shorter reply leaves the UUID unset without calling onFail; only the
						// first 16 bytes are used.
						if(datas==null||datas.length<16)
							return;
						
						// Lays the 16 bytes out in received order, in groups of 4, 2, 2, 2 and 6
						// bytes separated by hyphens, the usual UUID text layout.
						String uuid=MTTools.convertByteToString(datas[0])+MTTools.convertByteToString(datas[1])+MTTools.convertByteToString(datas[2])+MTTools.convertByteToString(datas[3])+"-"
								+MTTools.convertByteToString(datas[4])+MTTools.convertByteToString(datas[5])+"-"+MTTools.convertByteToString(datas[6])+MTTools.convertByteToString(datas[7])+"-"
								+MTTools.convertByteToString(datas[8])+MTTools.convertByteToString(datas[9])+"-"+MTTools.convertByteToString(datas[10])+MTTools.convertByteToString(datas[11])
								+MTTools.convertByteToString(datas[12])+MTTools.convertByteToString(datas[13])+MTTools.convertByteToString(datas[14])+MTTools.convertByteToString(datas[15]);
						uuid=uuid.toUpperCase(Locale.getDefault());	
						beaconinf.setBeaconUUID(uuid);
					}

					@Override
					public void onCancel() {
						super.onCancel();
					}

					@Override
					public void onFail(ErroCode code) {
						super.onFail(code);
						disConnect();
						if(readCallBack!=null)
						{
							readCallBack.onFail(ErroCode.ERROMAP.get("readuuiderro"));
						}
					}
					
					
					
				});

				addNewAction(new ReadCharactAction(major_charact, new BLEBaseAction.Option(1000)) 
				{

					@Override
					public void onCancel() {
						super.onCancel();
					}

					@Override
					public void onReadDatas(BluetoothGattCharacteristic charact, byte[] datas) {
						super.onReadDatas(charact, datas);
						
						// Only an exact 2-byte value is accepted; other lengths leave major unset.
						// The bytes are passed higher index first, the reverse of the order
						// setAllParamters writes them with converLoUint16 then converHiUint16.
						if(datas==null||datas.length!=2)
							return;
						
						int major=MTTools.convertUint16(datas[1], datas[0]);
						
						beaconinf.setMajor(major);
					}

					@Override
					public void onFail(ErroCode code) {
						super.onFail(code);
						disConnect();
						if(readCallBack!=null)
						{
							readCallBack.onFail(ErroCode.ERROMAP.get("readmajorerro"));
						}
					}
					
					
					
				});

	

				addNewAction(new ReadCharactAction(minor_charact, new BLEBaseAction.Option(1000)) 
				{

					@Override
					public void onCancel() {
						super.onCancel();
					}

					@Override
					public void onFail(ErroCode code) {
						super.onFail(code);
						disConnect();
						if(readCallBack!=null)
						{
							readCallBack.onFail(ErroCode.ERROMAP.get("readminorerro"));
						}
					}

					@Override
					public void onReadDatas(BluetoothGattCharacteristic charact, byte[] datas) {
						super.onReadDatas(charact, datas);
						
						// Same 2-byte decoding as major; any other length leaves minor unset.
						if(datas==null||datas.length!=2)
							return;
						
						int minor=MTTools.convertUint16(datas[1], datas[0]);
						beaconinf.setMinor(minor);
					}
					
					
				});

				

				addNewAction(new ReadCharactAction(measured_charact, new BLEBaseAction.Option(1000)) 
				{

					@Override
					public void onCancel() {
						super.onCancel();
					}

					@Override
					public void onFail(ErroCode code) {
						super.onFail(code);
						disConnect();
						if(readCallBack!=null)
						{
							readCallBack.onFail(ErroCode.ERROMAP.get("readmeasurederro"));
						}
					}

					@Override
					public void onReadDatas(BluetoothGattCharacteristic charact, byte[] datas) {
						super.onReadDatas(charact, datas);
						// The device stores measured power as one signed byte. Math.abs turns, for
						// example, -59 into 59, and setAllParamters negates it again before
						// writing.
						if(datas!=null&&datas.length==1)
						{
							beaconinf.setMeasuedPower(Math.abs(datas[0]));
						}
						
					}
					
					
				});

				
				//AT+POWE
				addNewAction(new WriteCharactWithAckAction(atcmd_charact,atcmd_charact, "AT+POWE?".getBytes(),new BLEBaseAction.Option(1000)) 
				{

					@Override
					public void onSuccess() {
						super.onSuccess();
						
						
					}

					@Override
					public void onReciveDatas(BluetoothGattCharacteristic charact, byte[] datas) 
					{
						super.onReciveDatas(charact, datas);
						
						// Marks the action DONE on any reply, including one too short to parse.
						setStatues(ActionStatues.DONE);
						
						
						if(datas==null||datas.length<8)
							return;
						
						// The eighth reply byte is a letter; subtracting 0x41, which is 'A', turns
						// A, B and C into 0, 1 and 2, the indexes of SENDPOWERNAME. A reply
						// shorter than 8 bytes leaves send power unset.
						int sendpower=datas[7]-0x41;
						
						String reply=new String(datas);
						
						System.out.println("AT+POWE?->"+reply+", sendpower->"+sendpower);
						
						beaconinf.setSendpower(sendpower);
					}

					@Override
					public void onFail(ErroCode code) {
						super.onFail(code);
						disConnect();
						
						if(readCallBack!=null)
						{
							readCallBack.onFail(ErroCode.ERROMAP.get("readsendpowerderro"));
						}
					}
					
				});
				
					//AT+ADVI
				addNewAction(new WriteCharactWithAckAction(atcmd_charact,atcmd_charact, "AT+ADVI?".getBytes(),new BLEBaseAction.Option(1000)) 
				{
					@Override
					public void onReciveDatas(BluetoothGattCharacteristic charact, byte[] datas) 
					{
						super.onReciveDatas(charact, datas);
						
						setStatues(ActionStatues.DONE);

						if(datas==null)
							return;
						
						String reply=new String(datas);
			
						if(reply.length()<9)
							return;
			
						// Drops the first 7 characters and the last 2, then parses what remains.
						// For a 12-character reply whose characters 7 to 9 are 100, hzstr is 100.
						// A 9-character reply gives an empty string, which fails parsing and
						// leaves sendhz unset, as does any non-numeric middle.
						String hzstr=reply.substring(7, reply.length()-2);
			
						int hz;
						try
						{
							hz=Integer.parseInt(hzstr);
						}
						catch(NumberFormatException e)
						{
							return;
						}
			
						beaconinf.setSendhz(hz);
					}

					@Override
					public void onFail(ErroCode code) {
						super.onFail(code);
						disConnect();
						if(readCallBack!=null)
						{
							readCallBack.onFail(ErroCode.ERROMAP.get("readsendhzderro"));
						}				
					}

				
					@Override
					public void onSuccess() 
					{
						super.onSuccess();
						
						System.out.println("onSuccess");
					}
					
					
				});
				
				//AT+VERS
				addNewAction(new WriteCharactWithAckAction(atcmd_charact,atcmd_charact, "AT+VERS".getBytes(),new BLEBaseAction.Option(1000)) 
				{
					@Override
					public void onReciveDatas(BluetoothGattCharacteristic charact, byte[] datas) 
					{
						super.onReciveDatas(charact, datas);
						
						setStatues(ActionStatues.DONE);
						
						// Last action of the chain: the whole reply becomes the version string,
						// then the model is delivered and the link closed. Fields whose replies
						// were too short or unparsable arrive unset, since those handlers only
						// return.
						String vers=new String(datas);
						
						beaconinf.setVersion(vers);
						
						if(readCallBack!=null)
						{
							readCallBack.onSuccess(new MTBeaconInfModel[]{beaconinf});
						}
						
						disConnect();
						
					}

					@Override
					public void onFail(ErroCode code) {
						super.onFail(code);
						disConnect();
						System.out.println("onFail->"+code.toString());
						if(readCallBack!=null)
						{
							readCallBack.onFail(ErroCode.ERROMAP.get("readversionderro"));
						}	
					}

					
					@Override
					public void onSuccess() 
					{
						super.onSuccess();
						System.out.println("onSuccess");
					}
					
					
				});
			}
		});
		
		
		
		
		
		return code.getCode()==0;
	}
	
	
 	/**
 	 * Sends one caller-given AT command after the connect sequence, hands back the raw reply and
 	 * disconnects. A connection failure is reported as connnectfail rather than the connect code,
 	 * while a failure of the command action passes that action's own code through.
 	 */
 	public boolean sendATCMD(final MTBLEDevice device,String ibpwd,final String atcmd,final SendCmdCallBack callBack)
	{
		ErroCode code=connect(device, ibpwd, 1, false, new CallBack() 
		{
			
			@Override
			public void reTryConnect(int times) {
				
			}
			
			@Override
			public void onManualDisConnect(ErroCode code) {
				
			}
			
			@Override
			public void onDisConnect(ErroCode code) {
				
			}
			
			@Override
			public void onDatasRecive(BluetoothGattCharacteristic charact) {
				
			}
			
			@Override
			public void onConnect(ErroCode code) {
				if(code.getCode()!=0)
				{
					if(callBack!=null)
					{
						callBack.onFail(ErroCode.ERROMAP.get("connnectfail"));
					}
					
					
					return;//连接不成功，停止
				}
				
				addNewAction(new WriteCharactWithAckAction(atcmd_charact,atcmd_charact, atcmd.getBytes(),new BLEBaseAction.Option(1000)) 
				{
					@Override
					public void onReciveDatas(BluetoothGattCharacteristic charact, byte[] datas) 
					{
						super.onReciveDatas(charact, datas);
						
						// Any reply counts as success whatever its content; interpreting it is
						// left to the caller.
						setStatues(ActionStatues.DONE);
						
						String reply=new String(datas);

						if(callBack!=null)
						{
							callBack.onSuccess(reply);
						}
						
						disConnect();
						
					}

					@Override
					public void onFail(ErroCode code) {
						super.onFail(code);
						if(callBack!=null)
						{
							callBack.onFail(code);
						}
						disConnect();
						
					}

			
					
				});
				

			}
		});
		
		
		
		
		
		return code.getCode()==0;
	}
 	
 	/**
 	 * Connects, then queues writes in this order: major, minor, UUID, measured power,
 	 * AT+POWE[...], an optional AT+IBPWD command, and AT+ADVI[...]. Success is reported only when
 	 * the AT+ADVI reply arrives, after which the link is closed. Replies to the power and password
 	 * commands are not checked; any reply marks those actions DONE.
 	 */
 	public boolean setAllParamters(final MTBLEDevice device,String ibpwd,final MTBeaconInfModel beaconinf,final BaseCallBack callBack)
 	{
 		ErroCode code=connect(device, ibpwd, 1, false, new CallBack() 
 		{
 			
 			@Override
 			public void reTryConnect(int times) {
 				
 			}
 			
 			@Override
 			public void onManualDisConnect(ErroCode code) {
 				
 			}
 			
 			@Override
 			public void onDisConnect(ErroCode code) {
 				
 			}
 			
 			@Override
 			public void onDatasRecive(BluetoothGattCharacteristic charact) {
 				
 			}
 			
 			@Override
 			public void onConnect(ErroCode code) {
 				if(code.getCode()!=0)
 				{
 					if(callBack!=null)
 					{
 						callBack.onFail(code);
 					}
 					
 					
 					return;//连接不成功，停止
 				}
 				
 				// Two bytes, converLoUint16 then converHiUint16 of the value; the read path passes
 				// datas[1] first to undo this order.
 				byte[] setmajor=new byte[]{MTTools.converLoUint16(beaconinf.getMajor()),MTTools.converHiUint16(beaconinf.getMajor())};
				addNewAction(new WriteCharactAction(major_charact,setmajor,new BLEBaseAction.Option(1000)) 
 				{
 					@Override
 					public void onFail(ErroCode code) {
 						super.onFail(code);
 						disConnect();
 						if(callBack!=null)
 						{
 							callBack.onFail(ErroCode.ERROMAP.get("setmajorerro"));
 						}
 					}
 					
 				    public void onSuccess() 
 					{
						super.onSuccess();
					}

 					
 				});

 				byte[] setminor=new byte[]{MTTools.converLoUint16(beaconinf.getMinor()),MTTools.converHiUint16(beaconinf.getMinor())};
 				addNewAction(new WriteCharactAction(minor_charact,setminor,new BLEBaseAction.Option(1000)) 
 				{
 					@Override
 					public void onFail(ErroCode code) {
 						super.onFail(code);
 						disConnect();
  						if(callBack!=null)
  						{
  							callBack.onFail(ErroCode.ERROMAP.get("setminorerro"));
  						}
 					}
 					
				    public void onSuccess() 
 					{
						super.onSuccess();
					}	
 					
 				});

 				// The UUID text is turned into bytes by MTTools.convertStringToByteArray and
 				// written as returned; its length is not checked here.
 				byte[] setuuid=MTTools.convertStringToByteArray(beaconinf.getBeaconUUID());
 				addNewAction(new WriteCharactAction(uuid_charact,setuuid,new BLEBaseAction.Option(1000)) 
 				{
 					@Override
 					public void onFail(ErroCode code) {
 						super.onFail(code);
 						disConnect();
  						if(callBack!=null)
  						{
  							callBack.onFail(ErroCode.ERROMAP.get("setuuiderro"));
  						}
 					}
 					
				    public void onSuccess() 
 					{
						super.onSuccess();
					}	
 					
 				});
 				
 				// Always writes a non-positive byte: 59 and -59 both become -59. Values above 128
 				// wrap in the cast; for example 200 becomes 56.
 				byte mrsp=(byte)-Math.abs(beaconinf.getMeasuedPower());
 				byte[] setrssi=new byte[]{mrsp};
 				addNewAction(new WriteCharactAction(measured_charact,setrssi,new BLEBaseAction.Option(1000)) 
 				{
 					@Override
 					public void onFail(ErroCode code) {
 						super.onFail(code);
 						disConnect();
  						if(callBack!=null)
  						{
  							callBack.onFail(ErroCode.ERROMAP.get("readmeasurederro"));
  						}
 					}
 					
				    public void onSuccess() 
 					{
						super.onSuccess();
					}	
 					
 				});

  				// getSendpower must be 0 to 2; for example 1 gives AT+POWE[B]. Any other value
  				// throws ArrayIndexOutOfBoundsException here inside onConnect, before the password
  				// and AT+ADVI steps are queued.
  				String setpowercmd="AT+POWE["+SENDPOWERNAME[beaconinf.getSendpower()]+"]";
 				addNewAction(new WriteCharactWithAckAction(atcmd_charact,atcmd_charact, setpowercmd.getBytes(),new BLEBaseAction.Option(1000)) 
 				{
 					@Override
 					public void onFail(ErroCode code) {
 						super.onFail(code);
 						disConnect();
 						if(callBack!=null)
 						{
 							callBack.onFail(ErroCode.ERROMAP.get("readsendpowerderro"));
 						}
 					}

					@Override
					public void onReciveDatas(BluetoothGattCharacteristic charact, byte[] datas) {
						super.onReciveDatas(charact, datas);
						 setStatues(ActionStatues.DONE);
					}

					@Override
					public void onSuccess() {
						super.onSuccess();
					}
 					
 				 					
 					
 				});
 				
 				// null skips the password step, and an empty string sends AT+IBPWD with no
 				// argument. Any other text is sent in brackets; for example abc gives
 				// AT+IBPWD[abc].
 				if(beaconinf.getNewpwd() !=null)
 				{
 	 				String setnewpwdcmd=null;
 	 				
 	 				if(beaconinf.getNewpwd().length()==0)
 	 				{
 	 					System.out.println("取消密码");
 	 					setnewpwdcmd="AT+IBPWD";
 	 				}
 	 				else
 	 				{
 	 					System.out.println("设置密码");
 	 					setnewpwdcmd="AT+IBPWD["+beaconinf.getNewpwd()+"]";
 	 				}
 					
 					
 	 				addNewAction(new WriteCharactWithAckAction(atcmd_charact,atcmd_charact, setnewpwdcmd.getBytes(),new BLEBaseAction.Option(1000)) 
 	 				{
 	 					@Override
 	 					public void onFail(ErroCode code) {
 	 						super.onFail(code);
 	 						disConnect();
 	 						if(callBack!=null)
 	 						{
 	 							// The password and AT+ADVI steps report the same
 	 							// readsendpowerderro key as the power command.
 	 							callBack.onFail(ErroCode.ERROMAP.get("readsendpowerderro"));
 	 						}
 	 					}

 						@Override
 						public void onReciveDatas(BluetoothGattCharacteristic charact, byte[] datas) {
 							super.onReciveDatas(charact, datas);
 							 setStatues(ActionStatues.DONE);
 						}

 						@Override
 						public void onSuccess() {
 							super.onSuccess();
 						}
 	 					
 	 					
 	 				});
 				}
 				
 				// The send interval goes out as decimal text; for example 100 gives AT+ADVI[100].
 				String setadvihzcmd="AT+ADVI["+beaconinf.getSendhz()+"]";
 				addNewAction(new WriteCharactWithAckAction(atcmd_charact,atcmd_charact, setadvihzcmd.getBytes(),new BLEBaseAction.Option(1000)) 
 				{
 					@Override
 					public void onFail(ErroCode code) {
 						super.onFail(code);
 						disConnect();
 						if(callBack!=null)
 						{
 							callBack.onFail(ErroCode.ERROMAP.get("readsendpowerderro"));
 						}
 					}

					@Override
					public void onReciveDatas(BluetoothGattCharacteristic charact, byte[] datas) {
						super.onReciveDatas(charact, datas);
						
						// Last action: any reply counts as success for the whole set, then the
						// link is closed.
						setStatues(ActionStatues.DONE);
						
						if(callBack!=null)
						{
							callBack.onSuccess();
						}
						
						disConnect();
						
					}
 					
 					 					
 					
 				});
 				
 	 				
 				
 			}
 		});
 		
 		
 		
 		
 		
 		return code.getCode()==0;		
 	}
 	
 	/**
 	 * Works like setAllParamters but writes only major, minor and UUID. Success is reported from
 	 * the UUID write's onSuccess, which disconnects before calling back.
 	 */
 	public boolean setCommParamters(final MTBLEDevice device,String ibpwd,final MTBeaconInfModel beaconinf,final BaseCallBack callBack)
 	{
 		ErroCode code=connect(device, ibpwd, 1, false, new CallBack() 
 		{
 			
 			@Override
 			public void reTryConnect(int times) {
 				
 			}
 			
 			@Override
 			public void onManualDisConnect(ErroCode code) {
 				
 			}
 			
 			@Override
 			public void onDisConnect(ErroCode code) {
 				
 			}
 			
 			@Override
 			public void onDatasRecive(BluetoothGattCharacteristic charact) {
 				
 			}
 			
 			@Override
 			public void onConnect(ErroCode code) {
 				if(code.getCode()!=0)
 				{
 					if(callBack!=null)
 					{
 						callBack.onFail(code);
 					}
 					
 					
 					return;//连接不成功，停止
 				}
 				
 				byte[] setmajor=new byte[]{MTTools.converLoUint16(beaconinf.getMajor()),MTTools.converHiUint16(beaconinf.getMajor())};
				addNewAction(new WriteCharactAction(major_charact,setmajor,new BLEBaseAction.Option(1000)) 
 				{
 					@Override
 					public void onFail(ErroCode code) {
 						super.onFail(code);
 						disConnect();
 						if(callBack!=null)
 						{
 							callBack.onFail(ErroCode.ERROMAP.get("setmajorerro"));
 						}
 					}
 					
 				    public void onSuccess() 
 					{
						super.onSuccess();
					}

 					
 				});

 				byte[] setminor=new byte[]{MTTools.converLoUint16(beaconinf.getMinor()),MTTools.converHiUint16(beaconinf.getMinor())};
 				addNewAction(new WriteCharactAction(minor_charact,setminor,new BLEBaseAction.Option(1000)) 
 				{
 					@Override
 					public void onFail(ErroCode code) {
 						super.onFail(code);
 						disConnect();
  						if(callBack!=null)
  						{
  							callBack.onFail(ErroCode.ERROMAP.get("setminorerro"));
  						}
 					}
 					
				    public void onSuccess() 
 					{
						super.onSuccess();
					}	
 					
 				});

 				byte[] setuuid=MTTools.convertStringToByteArray(beaconinf.getBeaconUUID());
 				addNewAction(new WriteCharactAction(uuid_charact,setuuid,new BLEBaseAction.Option(1000)) 
 				{
 					@Override
 					public void onFail(ErroCode code) {
 						super.onFail(code);
 						disConnect();
  						if(callBack!=null)
  						{
  							callBack.onFail(ErroCode.ERROMAP.get("setuuiderro"));
  						}
 					}
 					
				    public void onSuccess() 
 					{
						super.onSuccess();
						disConnect();
						if(callBack!=null)
						{
							callBack.onSuccess();
						}
					}	
 					
 				});
 			}
 		});
 		
 		
 		
 		
 		
 		return code.getCode()==0;		
 	}
	
}
