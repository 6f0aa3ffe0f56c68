/*
 * Reads the SsAdmin records belonging to a user id through MyBatis.
 */
package jes.subsystem.dao;

import java.util.List;

import jes.pub.entity.SsAdmin;

public interface SsAdminMapper {

	List<SsAdmin> getSsAdminByUserId(String userId);
}
