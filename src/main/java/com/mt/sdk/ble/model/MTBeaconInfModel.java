/*
 * Mutable holder of a beacon's settings, with one getter and setter pair per field and no checks
 * on any value set. The same class carries values read from a device and values to be written back
 * to it.
 */
package com.mt.sdk.ble.model;

/**
 * Beacon parameters as read from or written to a device. newpwd stays null to keep the password,
 * "" clears it and any other text sets it.
 */
public class MTBeaconInfModel {
	/**
	 * A fresh model has 0 in every int and null in every String; BLEBaseTest, for example, sets
	 * only beaconid, UUID and major and leaves the rest at 0.
	 */
	private int beaconid;
	private int weight;
	private String beaconUUID;
	private int major;
	private int minor;
	private int measuedPower;
	private int sendhz;
	private int sendpower;
	private String version;
	/**
	 * Kept out of toString, so a password set here never shows up when a model is printed.
	 */
	private String newpwd;
	
	public int getBeaconid() {
		return beaconid;
	}
	public void setBeaconid(int beaconid) {
		this.beaconid = beaconid;
	}
	public int getWeight() {
		return weight;
	}
	public void setWeight(int weight) {
		this.weight = weight;
	}
	public String getBeaconUUID() {
		return beaconUUID;
	}
	public void setBeaconUUID(String beaconUUID) {
		this.beaconUUID = beaconUUID;
	}
	public int getMajor() {
		return major;
	}
	public void setMajor(int major) {
		this.major = major;
	}
	public int getMinor() {
		return minor;
	}
	public void setMinor(int minor) {
		this.minor = minor;
	}
	public int getMeasuedPower() {
		return measuedPower;
	}
	public void setMeasuedPower(int measuedPower) {
		this.measuedPower = measuedPower;
	}
	public int getSendhz() {
		return sendhz;
	}
	public void setSendhz(int sendhz) {
		this.sendhz = sendhz;
	}
	public int getSendpower() {
		return sendpower;
	}
	public void setSendpower(int sendpower) {
		this.sendpower = sendpower;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getNewpwd() {
		return newpwd;
	}
	public void setNewpwd(String newpwd) {
		this.newpwd = newpwd;
	}
	
	/**
	 * Lists every field but newpwd; SdkExample prints the models it reads through this method.
	 */
	@Override
	public String toString() {
		return "MTBeaconInfModel [beaconid=" + beaconid + ", weight=" + weight + ", beaconUUID=" + beaconUUID
				+ ", major=" + major + ", minor=" + minor + ", measuedPower=" + measuedPower + ", sendhz=" + sendhz
				+ ", sendpower=" + sendpower + ", version=" + version + "]";
	}
}
