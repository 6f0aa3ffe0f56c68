package jes.pub.entity;

/**
 * The signed-in user as the code reads it (Login.getUser()).
 */
public class User {

	private final String departId;

	public User(String departId) {
		this.departId = departId;
	}

	public String getDepartId() {
		return departId;
	}
}
