/*
 * Plain bean of four strings; Login.getCachedBank keeps the lists of these from
 * InstMapper.selectLowerById per institution id, so the same objects go back to later callers.
 */
package jes.pub.entity;

/**
 * An institution (jes_inst), in a tree by parentInstId; legalPersonFlag is Y for a legal person.
 */
public class Inst {

	private String instId;
	private String instName;
	private String parentInstId;
	private String legalPersonFlag;

	public String getInstId() {
		return instId;
	}

	public void setInstId(String instId) {
		this.instId = instId;
	}

	public String getInstName() {
		return instName;
	}

	public void setInstName(String instName) {
		this.instName = instName;
	}

	public String getParentInstId() {
		return parentInstId;
	}

	public void setParentInstId(String parentInstId) {
		this.parentInstId = parentInstId;
	}

	public String getLegalPersonFlag() {
		return legalPersonFlag;
	}

	public void setLegalPersonFlag(String legalPersonFlag) {
		this.legalPersonFlag = legalPersonFlag;
	}
}
