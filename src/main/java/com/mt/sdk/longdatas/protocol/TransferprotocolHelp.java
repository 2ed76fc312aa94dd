/*
 * Frames payloads for sending and reassembles them from a byte stream. packgeDatas wraps a payload
 * between 0xAA and 0x55 and puts 0xA5 before any payload byte equal to one of those three markers.
 * putByte reverses this using hasstart, hasmid and the receive buffer. A payload ending in its
 * getLRCCheckByte value sums to zero, which is what checkErro tests.
 */
package com.mt.sdk.longdatas.protocol;

import com.mt.sdk.tools.MTTools;

public class TransferprotocolHelp {
	public static interface TransferprotocolHelpCallBack{
		void onGetcmd(byte[] buffer);
	}
	private static final byte START_BYTE = (byte)0xAA;
	private static final byte MID_BYTE = (byte)0xA5;
	private static final byte END_BYTE = (byte)0x55;
	private final static int BUFFER_SIZE = 1024;

	private int recive_buffer_end = 0;
	private byte[] recive_buffer = new byte[BUFFER_SIZE];

	private boolean hasmid = false;
	private boolean hasstart = false;
	private TransferprotocolHelpCallBack transferCallBack;
	
	
	
	/**
	 * Null input fails, while an empty array sums to 0 and passes.
	 */
	public static boolean checkErro(byte[] bs){
		if(bs == null)return false;
		byte checkbyte = 0;
		for(int i=0;i<bs.length;i++){
			checkbyte+=bs[i];
		}
		return (checkbyte == 0);
	}
	
	public static byte getLRCCheckByte(byte[] datas,int len){
		if(len>datas.length){
			len = datas.length;
		}
		byte checkbyte = 0;
		for(int i=0;i<len;i++){
			checkbyte+=datas[i];
		}
		return (byte)(-checkbyte);
	}
	
	
	/********
	 * 包装数据
	 * @param sds
	 * @return
	 */
	public static byte[] packgeDatas(byte[] sds){
		if(sds == null || sds.length < 1){
			return null;
		}
		int value = 0;
		for(int i = 0;i<sds.length;i++){
			if(START_BYTE == sds[i] || MID_BYTE == sds[i] || END_BYTE == sds[i]){
				value++;
			}
		}
		// Sized exactly for the payload plus one escape per marker byte plus the start and end
		// bytes, so 0A 55 becomes AA 0A A5 55 55.
		byte[] values = new byte[sds.length + value + 2];
		int n = 0;
		values[n++] = START_BYTE;//包头位
		for(int z = 0;z<sds.length;z++){
			if(START_BYTE == sds[z] || MID_BYTE == sds[z] || END_BYTE == sds[z]){
				values[n++] = MID_BYTE;//对首、中、尾 字节进行判断替换
			}
			values[n++] = sds[z];
		}
		values[n] = END_BYTE;//包尾位
		return values;
	}				

	
	
	/***
	 * 解析一个数据
	 * @param bs
	 */
	public void putByte(byte bs){
		boolean isputbyte = false;
		// The byte after 0xA5 is stored as is, even when it equals a start or end marker.
		if(hasmid){
			hasmid = false;
			isputbyte = true;
		}else{
			if(bs==START_BYTE){
				hasstart  = true;
				recive_buffer_end = 0;
				isputbyte = false;
			}else{
				// Bytes before the first start byte are ignored.
				if(!hasstart)return;
				if(bs == MID_BYTE){
					hasmid = true;
					isputbyte = false;
				}else if(bs == END_BYTE){
					hasstart = false;
					hasmid = false;
					isputbyte = false;
					// Hands the callback a copy because the buffer is reused. recive_buffer_end is
					// reset only at the next start byte.
					byte[] newbyte = new byte[recive_buffer_end];
					for(int i=0;i<recive_buffer_end;i++){
						newbyte[i] = recive_buffer[i];
					}
					if(transferCallBack!=null){
						transferCallBack.onGetcmd(newbyte);
					}
				}else{
					isputbyte = true;
				}
			}
		}
		
		if(isputbyte){
			recive_buffer[recive_buffer_end] = bs;
			// The index wraps at 1024, so a longer payload overwrites its own start.
			recive_buffer_end = (recive_buffer_end+1)%recive_buffer.length;
		}else{
			return;
		}
		
	}
	
	/**
	 * 逐字节解析二进制数据
	 * @param bs
	 */
	public void putDatas(byte[] bs){
		System.out.println("进入解码数据->"+MTTools.convertBytearrayToString(bs));
		for (byte b : bs) {
			putByte(b);
		}
	}
	
	public void setCallback(TransferprotocolHelpCallBack callback){
		transferCallBack = callback;
	}
}
