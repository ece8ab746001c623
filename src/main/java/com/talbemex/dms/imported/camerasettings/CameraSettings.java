package com.talbemex.dms.imported.camerasettings;

import java.util.List;

public class CameraSettings {

	/**
	 * These fields are null until set, except ruleUsed, which starts explicitly null and stays so
	 * until setRuleUsed is called.
	 */
	private String docType;
	private String kbVersion;
	private String platform;
	private List<Rules> rules;
	private Rules ruleUsed = null;
	
	
	/**
	 * @return the docType
	 */
	public String getDocType() {
		return docType;
	}
	
	/**
	 * @return the kbVersion
	 */
	public String getKbVersion() {
		return kbVersion;
	}
	
	/**
	 * @return the platform
	 */
	public String getPlatform() {
		return platform;
	}
	
	/**
	 * @return the ruleUsed
	 */
	public Rules getRuleUsed() {
		return ruleUsed;
	}
	
	/**
	 * @return the rules
	 */
	public List<Rules> getRules() {
		return rules;
	}
	
	/**
	 * @param docType the docType to set
	 */
	public void setDocType(String docType) {
		this.docType = docType;
	}
	
	/**
	 * @param kbVersion the kbVersion to set
	 */
	public void setKbVersion(String kbVersion) {
		this.kbVersion = kbVersion;
	}
	
	/**
	 * @param platform the platform to set
	 */
	public void setPlatform(String platform) {
		this.platform = platform;
	}
	
	/**
	 * @param ruleUsed the ruleUsed to set
	 */
	public void setRuleUsed(Rules ruleUsed) {
		this.ruleUsed = ruleUsed;
	}
	
	/**
	 * @param rules the rules to set
	 */
	public void setRules(List<Rules> rules) {
		// Keeps the caller's list reference, so later changes to that list show through
		// getRules().
		this.rules = rules;
	}
	
}
