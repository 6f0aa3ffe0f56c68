package jes.pub.model;

import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The answer to a form submit: {"success":..,"msg":..,"result":{..}}. A new one is a success with
 * an empty message.
 */
public class EasyResult4FormSubmit {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private boolean success = true;
	private String msg = "";
	private Map<String, Object> result;

	public EasyResult4FormSubmit() {
	}

	public EasyResult4FormSubmit(boolean success, String msg) {
		this.success = success;
		this.msg = msg;
	}

	/** This answer as JSON text. */
	public String toJson() {
		try {
			return MAPPER.writeValueAsString(this);
		} catch (JsonProcessingException e) {
			throw new IllegalStateException(e);
		}
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public Map<String, Object> getResult() {
		return result;
	}

	public void setResult(Map<String, Object> result) {
		this.result = result;
	}
}
