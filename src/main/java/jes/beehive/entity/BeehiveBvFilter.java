/*
 * Holds one condition of a base value: column fieldId must equal fieldValue, and filterOrder
 * places it among the other conditions of that base value. It repeats the report, row, column and
 * base value name that BeehiveBvInfo also holds, so a filter carries both bvInfoId and the cell
 * keys.
 */
package jes.beehive.entity;

/**
 * A condition of a base value (beehive_bv_filter): fieldId = fieldValue, in filterOrder.
 */
public class BeehiveBvFilter {

	private String bvFilterId;
	private String bvInfoId;
	private String reportId;
	private String indexRowId;
	private String indexColId;
	private String baseValueName;
	private String fieldId;
	private String fieldValue;
	/**
	 * Boxed Short, so an unset order reads as null, and unboxing it to sort would throw a
	 * NullPointerException.
	 */
	private Short filterOrder;

	public String getBvFilterId() {
		return bvFilterId;
	}

	public void setBvFilterId(String bvFilterId) {
		this.bvFilterId = bvFilterId;
	}

	public String getBvInfoId() {
		return bvInfoId;
	}

	public void setBvInfoId(String bvInfoId) {
		this.bvInfoId = bvInfoId;
	}

	public String getReportId() {
		return reportId;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	public String getIndexRowId() {
		return indexRowId;
	}

	public void setIndexRowId(String indexRowId) {
		this.indexRowId = indexRowId;
	}

	public String getIndexColId() {
		return indexColId;
	}

	public void setIndexColId(String indexColId) {
		this.indexColId = indexColId;
	}

	public String getBaseValueName() {
		return baseValueName;
	}

	public void setBaseValueName(String baseValueName) {
		this.baseValueName = baseValueName;
	}

	public String getFieldId() {
		return fieldId;
	}

	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}

	public String getFieldValue() {
		return fieldValue;
	}

	public void setFieldValue(String fieldValue) {
		this.fieldValue = fieldValue;
	}

	public Short getFilterOrder() {
		return filterOrder;
	}

	public void setFilterOrder(Short filterOrder) {
		this.filterOrder = filterOrder;
	}
}
