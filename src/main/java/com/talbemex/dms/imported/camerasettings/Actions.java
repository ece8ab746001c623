package com.talbemex.dms.imported.camerasettings;

public class Actions {

	/**
	 * Both fields stay null until their setters are called.
	 */
	private String action;
	private Parameters parameters;

	/**
	 * @return the action to be taken in this rule
	 */
	public String getAction() {
		return action;
	}

	/**
	 * @return the parameters associated with the action of this rule
	 */
	public Parameters getParameters() {
		return parameters;
	}

	/**
	 * @param action the action to set
	 */
	public void setAction(String action) {
		this.action = action;
	}

	/**
	 * @param parameters the parameters to set
	 */
	public void setParameters(Parameters parameters) {
		this.parameters = parameters;
	}
	
	
}
