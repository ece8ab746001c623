/*
 * Holds an action's values as strings: getRecommendedResolution parses width and height with
 * Integer.parseInt and falls back to 1280x720 when that fails, and getBestCamera2Parameters
 * appends cameraCorrections after the current settings. An empty cameraCorrections leaves the
 * settings unchanged.
 */
package com.talbemex.dms.imported.camerasettings;

/**
 * Parameters of a rule action: the preview size and the camera settings ("key=value;..."). The
 * fields stay null when the KB leaves them out.
 */
public class Parameters {
	private String width;
	private String height;
	private String limited;
	private String postProcessing;
	private String cameraCorrections;

	public String getWidth() {
		return width;
	}

	public String getHeight() {
		return height;
	}

	public String getCameraCorrections() {
		return cameraCorrections;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public void setLimited(String limited) {
		this.limited = limited;
	}

	public void setPostProcessing(String postProcessing) {
		this.postProcessing = postProcessing;
	}

	public void setCameraCorrections(String cameraCorrections) {
		this.cameraCorrections = cameraCorrections;
	}
}
