package jes.pub.model;

/**
 * A short answer: {"success":..,"msg":..,"data":..}; data carries a value when there is one.
 */
public class ResultMsg {

	private boolean success;
	private String msg;
	private Object data;

	public ResultMsg(boolean success, String msg) {
		this.success = success;
		this.msg = msg;
	}

	public ResultMsg(boolean success, Object data) {
		this.success = success;
		this.data = data;
	}

	/** A success with no message and no data. */
	public static ResultMsg getSuccessOnly() {
		return new ResultMsg(true, "");
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMsg() {
		return msg;
	}

	public Object getData() {
		return data;
	}
}
