package com.mt.sdk.ble.model;

/**
 * One step of BLEBase's serial GATT queue. BLEBase moves the status and calls the hooks; the
 * subclasses carry what the step works on.
 */
public abstract class BLEBaseAction {
	public enum ActionType{
		READCHACT,
		WRITECHACT,
		WRITECHACTWITHACK,
		WRITEDESCRIPTOR,
		READDESCRIPTOR,
		READRSSI,
		SENDBIGDATAS
	}
	
	public enum ActionStatues{
		WAITTING,
		RUNING,
		DONE,
		CANCEL
	}
	
	public static class Option{
		private int timeout;//ms
		
		public Option(int timeout) {
			this.timeout = timeout;
		}
		
		public int getTimeout() {
			return timeout;
		}
	}
	
	private final ActionType actiontype;
	private final Option option;
	private ActionStatues statues = ActionStatues.WAITTING;
	
	protected BLEBaseAction(ActionType actiontype,Option option) {
		this.actiontype = actiontype;
		this.option = option;
	}
	
	public ActionType getActiontype() {
		return actiontype;
	}
	
	public Option getOption() {
		return option;
	}
	
	public ActionStatues getStatues() {
		return statues;
	}
	
	public void setStatues(ActionStatues statues) {
		this.statues = statues;
	}
	
	public void onStart(){}
	
	public void onSuccess(){}
	
	public void onFail(ErroCode erro){}
	
	public void onCancel(){
		statues = ActionStatues.CANCEL;
	}
}
