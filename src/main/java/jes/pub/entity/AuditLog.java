/*
 * Plain bean of seven string fields with getters and setters and no logic, so any checking or
 * defaulting of values happens wherever an entry is built or read.
 */
package jes.pub.entity;

/**
 * An entry of the audit log (jes_audit_log): who did what to which object of which subsystem, when.
 */
public class AuditLog {

	private String operType;
	/**
	 * Held as a String, not a date type; nothing here parses it or checks its format.
	 */
	private String operDateTime;
	private String operUser;
	private String operObject;
	private String operObjectKey;
	private String operContent;
	/**
	 * Subsystem id, the same field name FileExpand and SsAdmin use for their subsystem.
	 */
	private String ssId;

	public String getOperType() {
		return operType;
	}

	public void setOperType(String operType) {
		this.operType = operType;
	}

	public String getOperDateTime() {
		return operDateTime;
	}

	public void setOperDateTime(String operDateTime) {
		this.operDateTime = operDateTime;
	}

	public String getOperUser() {
		return operUser;
	}

	public void setOperUser(String operUser) {
		this.operUser = operUser;
	}

	public String getOperObject() {
		return operObject;
	}

	public void setOperObject(String operObject) {
		this.operObject = operObject;
	}

	public String getOperObjectKey() {
		return operObjectKey;
	}

	public void setOperObjectKey(String operObjectKey) {
		this.operObjectKey = operObjectKey;
	}

	public String getOperContent() {
		return operContent;
	}

	public void setOperContent(String operContent) {
		this.operContent = operContent;
	}

	public String getSsId() {
		return ssId;
	}

	public void setSsId(String ssId) {
		this.ssId = ssId;
	}
}
