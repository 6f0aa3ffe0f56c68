package jes.beehive.entity;

/**
 * An operate (beehive_operate): a kind of formula (calc, verify, warning, ...). maxGroup and
 * startGroup hold whole numbers as text; saveVerify is Y when a formula of this kind is test-run
 * before it is saved.
 */
public class Operate {

	private String operId;
	private String operName;
	private String simpleName;
	private String maxGroup;
	private String startGroup;
	private String systemFlag;
	private String saveVerify;

	public boolean isSaveVerify() {
		return "Y".equals(saveVerify);
	}

	public void setSaveVerify(String saveVerify) {
		this.saveVerify = saveVerify;
	}

	public String getOperId() {
		return operId;
	}

	public void setOperId(String operId) {
		this.operId = operId;
	}

	public String getOperName() {
		return operName;
	}

	public void setOperName(String operName) {
		this.operName = operName;
	}

	public String getSimpleName() {
		return simpleName;
	}

	public void setSimpleName(String simpleName) {
		this.simpleName = simpleName;
	}

	public String getMaxGroup() {
		return maxGroup;
	}

	public void setMaxGroup(String maxGroup) {
		this.maxGroup = maxGroup;
	}

	public String getStartGroup() {
		return startGroup;
	}

	public void setStartGroup(String startGroup) {
		this.startGroup = startGroup;
	}

	public String getSystemFlag() {
		return systemFlag;
	}

	public void setSystemFlag(String systemFlag) {
		this.systemFlag = systemFlag;
	}
}
