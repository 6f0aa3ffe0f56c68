package jes.pub.entity;

/**
 * A user's role in a subsystem (jes_ss_admin); busAdmin is Y for a business administrator.
 */
public class SsAdmin {

	private String ssId;
	private String userId;
	private String busAdmin;

	public String getSsId() {
		return ssId;
	}

	public void setSsId(String ssId) {
		this.ssId = ssId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getBusAdmin() {
		return busAdmin;
	}

	public void setBusAdmin(String busAdmin) {
		this.busAdmin = busAdmin;
	}
}
