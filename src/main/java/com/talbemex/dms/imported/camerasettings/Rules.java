/*
 * Plain holder of one rule's fields, set through its setters; CameraOptimizer reads it to test a
 * device and to pick its settings.
 */
package com.talbemex.dms.imported.camerasettings;

import java.util.List;

/**
 * One rule of the camera settings KB: the devices it applies to (filters on the Build values and
 * version ranges; a filter or bound left out matches every device) and the actions it applies.
 */
public class Rules {
	/**
	 * Only the first action is read, for its parameters.
	 */
	private List<Actions> actions;
	/**
	 * Name filters: each is skipped when absent, and otherwise the Build value must contain, equal
	 * or start with one of its entries, ignoring case.
	 */
	private ModelName modelName;
	private Brand brand;
	private Hardware hardware;
	private Manufacturer manufacturer;
	/**
	 * Version bounds are strings compared number by number, and both ends are inclusive; the DMSDK
	 * pair is checked against Manager's SDK version and the OS pair against Build.VERSION.RELEASE.
	 */
	private String maxDMSDKVersion;
	private String minDMSDKVersion;
	private String maxOSVersion;
	private String minOSVersion;
	/**
	 * Appears in the log message when the rule's preview size cannot be parsed.
	 */
	private String ruleName;

	public List<Actions> getActions() {
		return actions;
	}

	public ModelName getModelName() {
		return modelName;
	}

	public Brand getBrand() {
		return brand;
	}

	public Hardware getHardware() {
		return hardware;
	}

	public Manufacturer getManufacturer() {
		return manufacturer;
	}

	public String getMaxDMSDKVersion() {
		return maxDMSDKVersion;
	}

	public String getMinDMSDKVersion() {
		return minDMSDKVersion;
	}

	public String getMaxOSVersion() {
		return maxOSVersion;
	}

	public String getMinOSVersion() {
		return minOSVersion;
	}

	public String getRuleName() {
		return ruleName;
	}

	public void setActions(List<Actions> actions) {
		this.actions = actions;
	}

	public void setModelName(ModelName modelName) {
		this.modelName = modelName;
	}

	public void setBrand(Brand brand) {
		this.brand = brand;
	}

	public void setHardware(Hardware hardware) {
		this.hardware = hardware;
	}

	public void setManufacturer(Manufacturer manufacturer) {
		this.manufacturer = manufacturer;
	}

	public void setMaxDMSDKVersion(String maxDMSDKVersion) {
		this.maxDMSDKVersion = maxDMSDKVersion;
	}

	public void setMinDMSDKVersion(String minDMSDKVersion) {
		this.minDMSDKVersion = minDMSDKVersion;
	}

	public void setMaxOSVersion(String maxOSVersion) {
		this.maxOSVersion = maxOSVersion;
	}

	public void setMinOSVersion(String minOSVersion) {
		this.minOSVersion = minOSVersion;
	}

	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}
}
