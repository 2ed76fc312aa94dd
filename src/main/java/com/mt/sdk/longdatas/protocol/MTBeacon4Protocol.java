/*
 * Builds outgoing command frames for a beacon and decodes its replies. Each static builder lays
 * out a command id, its parameters and a final check byte from getLRCCheckByte, then wraps the
 * result with packgeDatas. Incoming bytes go through reviceDatas into one TransferprotocolHelp
 * instance, which reassembles frames and passes each one to transcallback. Frames whose bytes do
 * not sum to zero are dropped, and the rest go to analysisReviceCmd, which dispatches on the
 * command id to the MTBeacon4ProtocolCallBack. setCallBack must be called first, because replies
 * that arrive while no callback is set are discarded.
 */
package com.mt.sdk.longdatas.protocol;

import com.mt.sdk.ble.model.MTBeaconInfModel;
import com.mt.sdk.tools.MTTools;

public class MTBeacon4Protocol {

	/**
	 * Gets one result per decoded reply. On failure isok is false and errcode is the device's code
	 * (1 to 10), or 0 when a get reply had the wrong length.
	 */
	public interface MTBeacon4ProtocolCallBack{
		void unKnowDatas(byte[] datas);
		
		void onVerifyPwd(boolean isok,int errcode);
		
		void onSetDeverlop(boolean isok,int errcode);
		
		void onSetPublicBeaconParams(boolean isok,int errcode);
		
		void onGetPublicBeaconParams(MTBeaconInfModel model,boolean isok,int errcode);
		
		void onSetPrivateBeaconParams(boolean isok,int errcode);
		
		void onGetPrivateBeaconParams(MTBeaconInfModel model,boolean isok,int errcode);
		
		void onGetVersion(String version,boolean isok,int errcode);
	}
	

	private MTBeacon4ProtocolCallBack mProtocolCallBack;
	/**
	 * Only the array's length is read here, as the upper bound for the error code in byte 2 of an
	 * error reply.
	 */
	private static final String[] ERROMSG = {"指令校验失败","指令ID错误","指令长度错误","提醒器内存不足","指令参数超出范围","指令参数错误","需要验证密码","密码验证失败","文件名错误","文件过大"};
	/**
	 * Runs once per unframed payload. A payload whose byte sum is not zero modulo 256 is printed
	 * as a check failure and never reaches analysisReviceCmd.
	 */
	private TransferprotocolHelp.TransferprotocolHelpCallBack transcallback = new TransferprotocolHelp.TransferprotocolHelpCallBack() {
		
		@Override
		public void onGetcmd(byte[] buffer) {
			if(!TransferprotocolHelp.checkErro(buffer)){
				System.out.println("校验错误");
				return;
			}
			System.out.println("解包数据->"+MTTools.convertBytearrayToString(buffer));
			analysisReviceCmd(buffer);
		}
	};
	private TransferprotocolHelp transprotocolhelp = new TransferprotocolHelp();

	public MTBeacon4Protocol(){
		transprotocolhelp.setCallback(transcallback);
	}
	/**
	 * The payload still ends with its check byte, so a reply's last byte is never data. For error
	 * replies datas[0] is changed in place.
	 */
	private void analysisReviceCmd(byte[] datas){
		if(mProtocolCallBack == null){
			return;
		}
		if(datas == null || datas.length < 1){
			return;
		}
		
		boolean iserro = false;
		// A negative first byte (high bit set) marks an error reply. The high bit is cleared so the
		// command id goes to the same branches below, and byte 2 must be an error code from 1 to
		// ERROMSG.length, or the frame is ignored.
		if(datas[0]<0){
			if(datas.length<4)return;
			datas[0] &= 0x7f;
			if(datas[2]<1||datas[2]>ERROMSG.length)return;
			iserro = true;
		}
		
		if(datas[0]==(byte)0x0E){//获取私有协议属性
			if(iserro){
				mProtocolCallBack.onGetPrivateBeaconParams(null, false, datas[2]);
				return;
			}
			// A full reply is 29 bytes: id, beacon id, weight, four unread bytes, a 16-byte UUID
			// at 7 to 22, major at 23-24, minor at 25-26, power at 27 and the check byte at 28.
			// Any other length fills only the beacon id.
			if(datas.length==29){
				MTBeaconInfModel model = new MTBeaconInfModel();
				model.setBeaconid(MTTools.convertUint8(datas[1]));
				model.setWeight(MTTools.convertUint8(datas[2]));
				// The UUID is written as 8-4-4-4-12 hex groups.
				StringBuilder uuid = new StringBuilder();
				uuid.append(MTTools.convertByteToString(datas[7]));
				uuid.append(MTTools.convertByteToString(datas[8]));
				uuid.append(MTTools.convertByteToString(datas[9]));
				uuid.append(MTTools.convertByteToString(datas[10]));
				uuid.append("-");
				uuid.append(MTTools.convertByteToString(datas[11]));
				uuid.append(MTTools.convertByteToString(datas[12]));
				uuid.append("-");
				uuid.append(MTTools.convertByteToString(datas[13]));
				uuid.append(MTTools.convertByteToString(datas[14]));
				uuid.append("-");
				uuid.append(MTTools.convertByteToString(datas[15]));
				uuid.append(MTTools.convertByteToString(datas[16]));
				uuid.append("-");
				uuid.append(MTTools.convertByteToString(datas[17]));
				uuid.append(MTTools.convertByteToString(datas[18]));
				uuid.append(MTTools.convertByteToString(datas[19]));
				uuid.append(MTTools.convertByteToString(datas[20]));
				uuid.append(MTTools.convertByteToString(datas[21]));
				uuid.append(MTTools.convertByteToString(datas[22]));
				model.setBeaconUUID(uuid.toString());
				model.setMajor(MTTools.convertUint16(datas[23], datas[24]));
				model.setMinor(MTTools.convertUint16(datas[25], datas[26]));
				// Power travels as a negative byte, because setPrivateBeaconParams writes -abs, so
				// abs turns -59 back into 59.
				model.setMeasuedPower(Math.abs(datas[27]));
				this.mProtocolCallBack.onGetPrivateBeaconParams(model, true, 0);
			}else{
				MTBeaconInfModel model = new MTBeaconInfModel();
				model.setBeaconid(MTTools.convertUint8(datas[1]));
				this.mProtocolCallBack.onGetPrivateBeaconParams(model, true, 0);
			}
			return;
		}
		if(datas[0]==(byte)0x0F){//修改私有协议属性
			if(iserro){
				mProtocolCallBack.onSetPrivateBeaconParams(false, datas[2]);
				return;
			}
			mProtocolCallBack.onSetPrivateBeaconParams(true, 0);
			return;
		}
		
		if(datas[0]==(byte)0x09){//获取公共属性
			// A valid reply is exactly 4 bytes: id, interval in hundreds, power and check byte.
			if(iserro||(datas.length!=4)){
				mProtocolCallBack.onGetPublicBeaconParams(null, false, iserro?datas[2]:0);
				return;
			}
			MTBeaconInfModel model = new MTBeaconInfModel();
			// Byte 1 counts units of 100, so 10 gives an interval of 1000.
			model.setSendhz(MTTools.convertUint8(datas[1])*100);
			model.setSendpower(MTTools.convertUint8(datas[2]));
			this.mProtocolCallBack.onGetPublicBeaconParams(model, true, 0);
			return;
		}
		if(datas[0]==(byte)0x0A){//修改公共属性
			if(iserro){
				mProtocolCallBack.onSetPublicBeaconParams(false, datas[2]);
				return;
			}
			mProtocolCallBack.onSetPublicBeaconParams(true, 0);
			return;
		}
		
		if(datas[0]==(byte)0x10){//设置开发使用密码
			if(iserro){
				mProtocolCallBack.onSetDeverlop(false, datas[2]);
				return;
			}
			mProtocolCallBack.onSetDeverlop(true, 0);
			return;
		}
		
		
		if(datas[0]==(byte)0x0D){//验证密码
			if(iserro){
				mProtocolCallBack.onVerifyPwd(false, datas[2]);
				return;
			}
			mProtocolCallBack.onVerifyPwd(true, 0);
			return;
		}
		
		if(datas[0]==(byte)0x06){//获取版本号
			if(iserro||(datas.length<2)){
				mProtocolCallBack.onGetVersion(null, false, iserro?datas[2]:0);
				return;
			}
			
			// Drops the id at the front and the check byte at the end, so a 2-byte reply gives an
			// empty string, which is then decoded with the platform default charset.
			byte[] nbuff = new byte[datas.length-2];
			MTTools.arraycopy(datas, 1, nbuff, 0, nbuff.length);
			String version = new String(nbuff);
			this.mProtocolCallBack.onGetVersion(version, true, 0);
			return;
		}
		
	}
	
	
	//===========================发送================================================================
	
	public static byte[] getPrivateBeaconParams(int proid){
		// Only the low 8 bits of proid are sent. For proid 1 the payload is 0E 01 F1, because 0x0E
		// + 0x01 = 0x0F and its negation modulo 256 is 0xF1.
		byte[] datas = new byte[3];
		datas[0] = (byte) 0x0e;
		datas[1] = (byte) ((proid>>0)&0xff);
		datas[2] = TransferprotocolHelp.getLRCCheckByte(datas, 2);
		return TransferprotocolHelp.packgeDatas(datas);
	}

	public static byte[] getPublicBeaconParams(){
		// With no parameters, the check byte is just the negated id, so the payload is 09 F7.
		byte[] datas = new byte[2];
		datas[0] = (byte) 0x09;
		datas[1] = TransferprotocolHelp.getLRCCheckByte(datas, 1);
		return TransferprotocolHelp.packgeDatas(datas);
	}

	public static byte[] getVersion(){
		byte[] datas = new byte[2];
		datas[0] = (byte) 0x06;
		datas[1] = TransferprotocolHelp.getLRCCheckByte(datas, 1);
		
		return TransferprotocolHelp.packgeDatas(datas);
	}
	
	/**
	 * Type 0x42 sends the password bytes (default charset) after the type byte and returns null
	 * when pwd is null. Any other type sends only the id and the type.
	 */
	public static byte[] setDeverlop(int type,String pwd){
		byte[] datas ;
		if(type==0x42){
			if(pwd == null){
				return null;
			}
			byte[] pwdbyte = pwd.getBytes();
			datas = new byte[2+pwdbyte.length+1];
			datas[0] = (byte) 0x10;
			datas[1] = (byte) ((type>>0)&0xff);
			MTTools.arraycopy(pwdbyte, 0, datas, 2, pwdbyte.length);
		}else{
			datas = new byte[2+1];
			datas[0] = (byte) 0x10;
			datas[1] = (byte) ((type>>0)&0xff);
		}
		datas[datas.length-1] = TransferprotocolHelp.getLRCCheckByte(datas, datas.length-1);
		return TransferprotocolHelp.packgeDatas(datas);
	}
	

	public static byte[] setPrivateBeaconParams(MTBeaconInfModel bmodel){
		byte[] datas = new byte[29];
		datas[0] = (byte) 0x0f;
		datas[1] = (byte) ((bmodel.getBeaconid()>>0)&0xff);
		datas[2] = (byte) ((bmodel.getWeight()>>0)&0xff);
		datas[3] = (byte) ('L');
		datas[4] = (byte) (0x00);
		datas[5] = (byte) (0x02);
		datas[6] = (byte) (0x15);
		// The layout needs the UUID to convert to 16 bytes: 7 + 16 puts major at 23-24, minor at
		// 25-26 and power at 27, which leaves 28 for the check byte.
		byte[] tempbuffer = MTTools.convertStringToByteArray(bmodel.getBeaconUUID());
		MTTools.arraycopy(tempbuffer, 0, datas, 7, tempbuffer.length);
		int mpos = 7+tempbuffer.length;
		datas[mpos++] = MTTools.converHiUint16(bmodel.getMajor());
		datas[mpos++] = MTTools.converLoUint16(bmodel.getMajor());
		datas[mpos++] = MTTools.converHiUint16(bmodel.getMinor());
		datas[mpos++] = MTTools.converLoUint16(bmodel.getMinor());
		// The power byte is forced negative whatever its sign, so 59 and -59 both go out as -59.
		datas[mpos++] = (byte) (-Math.abs(bmodel.getMeasuedPower()));
		datas[28] = TransferprotocolHelp.getLRCCheckByte(datas, 28);
		byte[] newbuff = TransferprotocolHelp.packgeDatas(datas);
		System.out.println("发送数据->"+MTTools.convertBytearrayToString(newbuff));
		return newbuff;
	}

	public static byte[] setPublicBeaconParams(MTBeaconInfModel bmodel){
		byte[] datas = new byte[4];
		datas[0] = (byte) 0x0a;
		// Integer division undoes the multiply by 100 in the 0x09 reply and drops any remainder,
		// so 1000 and 1050 both go out from the value 10.
		datas[1] = MTTools.converLoUint16(bmodel.getSendhz()/100);
		datas[2] = MTTools.converLoUint16(bmodel.getSendpower());
		datas[3] = TransferprotocolHelp.getLRCCheckByte(datas, 3);
		byte[] newbuff = TransferprotocolHelp.packgeDatas(datas);
		System.out.println("setPublicBeaconParams->"+MTTools.convertBytearrayToString(newbuff));
		return newbuff;
	}
	
	
	/**
	 * A null pwd returns null. The payload is 0x0D, the password bytes and the check byte, with no
	 * length field, so the frame end marks where the password stops.
	 */
	public static byte[] verifyPwd(String pwd){
		if(pwd == null){
			return null;
		}
		byte[] pwdbyte = pwd.getBytes();
		byte[] datas = new byte[1+pwdbyte.length+1];
		datas[0] = (byte) 0x0D;
		MTTools.arraycopy(pwdbyte, 0, datas, 1, pwdbyte.length);
		datas[datas.length-1] = TransferprotocolHelp.getLRCCheckByte(datas, datas.length-1);
		return TransferprotocolHelp.packgeDatas(datas);
	}

	//============================数据处理========================================================
	public void reviceDatas(byte[] buff){
		transprotocolhelp.putDatas(buff);
	}
	
	public void setCallBack(MTBeacon4ProtocolCallBack callBack){
		this.mProtocolCallBack = callBack;
	}
}
