/*
 * Builds a fixed table of result codes when the class loads. Each row's position becomes its code,
 * so OK is 0, busy 1 and bleunable 2, and each message joins the key and its text. Callers compare
 * a returned instance by identity with an ERROMAP entry, or check getCode.
 */
package com.mt.sdk.ble.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Result of an SDK operation. ERROMAP holds one instance per key; code 0 (OK) alone means success.
 */
public class ErroCode {
	public static final Map<String, ErroCode> ERROMAP = new HashMap<String, ErroCode>();
	static{
		String[][] erros = {
				{"OK","成功"},
				{"busy","正在执行其它操作"},
				{"bleunable","蓝牙未打开"},
				{"macerro","MAC地址错误"},
				{"unconnect","设备未连接"},
				{"null","参数为空"},
				{"unknow","未知错误"},
				{"timeout","超时"},
				{"lostdatas","数据丢包"},
				{"unforturedis","断开连接失败"},
				{"cantfinddevice","找不到设备"},
				{"scanerro","扫描失败"},
				{"connnectfail","连接失败"},
				{"getcharacterro","获取特征值失败"},
				{"enablenotifyerro","开启通知失败"},
				{"pwderro","密码错误"},
				{"pwdfail","密码验证失败"},
				{"readuuiderro","读取UUID失败"},
				{"readmajorerro","读取major失败"},
				{"readminorerro","读取minor失败"},
				{"readmeasurederro","读取measured power失败"},
				{"readsendpowerderro","读取发射功率失败"},
				{"readsendhzderro","读取广播间隔失败"},
				{"readversionderro","读取版本号失败"},
				{"readpublicparamsfail","读取公有参数失败"},
				{"readprivateparamsfail","读取私有参数失败"},
				{"setmajorerro","设置major失败"},
				{"setminorerro","设置minor失败"},
				{"setuuiderro","设置UUID失败"},
				{"setpublicparamsfail","设置公有参数失败"},
				{"setprivateparamsfail","设置私有参数失败"},
				{"setdevelopfail","设置开发密码失败"}};
		// Codes follow array order, so inserting a row anywhere but at the end renumbers every
		// later code.
		for (int i = 0; i < erros.length; i++) {
			ERROMAP.put(erros[i][0], new ErroCode(i, erros[i][0]+": "+erros[i][1]));
		}
	}
	
	private final int code;
	private final String msg;
	
	/**
	 * Private, so the ERROMAP entries are the only instances.
	 */
	private ErroCode(int code,String msg) {
		this.code = code;
		this.msg = msg;
	}
	
	public int getCode() {
		return code;
	}
	
	@Override
	public String toString() {
		return "ErroCode[" + code + "] " + msg;
	}
}
