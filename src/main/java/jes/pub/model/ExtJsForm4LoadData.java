/*
 * Generic holder whose data carries any row type T; success starts true and nothing here sets it
 * false.
 */
package jes.pub.model;

/**
 * The answer that fills a form: {"success":true,"data":{..}}.
 */
public class ExtJsForm4LoadData<T> {

	private boolean success = true;
	private T data;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}
}
