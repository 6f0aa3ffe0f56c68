/*
 * Writes each AuditLog as one row of jes_audit_log through the JdbcTemplate bean, one insert per
 * call.
 */
package jes.subsystem.s;

import jes.pub.entity.AuditLog;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Writes audit records (jes_audit_log).
 */
@Service
public class AuditLogService {

	@Autowired
	private JdbcTemplate jdbcTemplate;

	public void addAuditLog(AuditLog log) {
		// Each getter fills one placeholder in column order, so the column list and the arguments
		// must change together; null values are inserted as SQL nulls.
		jdbcTemplate.update("insert into jes_audit_log (OPER_TYPE, OPER_DATE_TIME, OPER_USER, OPER_OBJECT, OPER_OBJECT_KEY, OPER_CONTENT, SS_ID)"
				+ " values (?, ?, ?, ?, ?, ?, ?)", log.getOperType(), log.getOperDateTime(), log.getOperUser(),
				log.getOperObject(), log.getOperObjectKey(), log.getOperContent(), log.getSsId());
	}
}
