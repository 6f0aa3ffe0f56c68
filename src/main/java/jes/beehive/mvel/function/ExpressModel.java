package jes.beehive.mvel.function;

/** A function (or fixed variable) of the formula language, as the design page lists it. */
public class ExpressModel {

	private String type;
	private String name;
	private String description;
	private String usage;
	private String[] usingTypes;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUsage() {
		return usage;
	}

	public void setUsage(String usage) {
		this.usage = usage;
	}

	/** The operate ids whose formulas may use it. */
	public String[] getUsingTypes() {
		return usingTypes;
	}

	public void setUsingTypes(String[] usingTypes) {
		this.usingTypes = usingTypes;
	}
}
