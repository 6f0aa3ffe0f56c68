package jes.subsystem.dao;

import java.util.HashMap;
import java.util.List;

public interface SummaryRelaMapper {

	/** Summary types of a subsystem as maps with keys SUMMARY_TYPE_ID and SUMMARY_TYPE_NAME. */
	List<HashMap<String, String>> getSummaryTypesBySsId(String ssId);
}
