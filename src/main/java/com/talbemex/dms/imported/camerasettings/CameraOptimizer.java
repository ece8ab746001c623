/*
 * Picks one rule from a camera settings KB at load time and serves its preview size and camera
 * settings from then on. loadKb parses the JSON, tests each rule's name filters against the Build
 * values and its version bounds against the SDK and OS versions, and stores the first match in the
 * KB. The getters read the first action of that stored rule, and fall back to 1280x720 or the
 * unchanged settings when there is none.
 */
package com.talbemex.dms.imported.camerasettings;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;

import com.talbemex.dms.readers.Manager;

import org.json.JSONException;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Applies the camera settings KB to this device: the first rule whose filters and version ranges
 * match the device is used, and its first action gives the preview size and the camera settings.
 */
public class CameraOptimizer {
	private static final String TAG = "CameraOptimizer";
	/** Preview size when no rule gives one. */
	private static final int Default_Width = 1280;
	private static final int Default_Height = 720;

	/**
	 * Replaced only by a KB that parsed, so a failed load keeps the previous one.
	 */
	private CameraSettings mCameraKB = new CameraSettings();
	private boolean mLoaded = false;

	public void loadKb(String json) {
		try {
			CameraSettings kb = new KBParser().initWithJson(json);
			Rules ruleUsed = null;
			// A KB with no rules list, or with no matching rule, stores a null rule and still
			// counts as loaded.
			List<Rules> rules = kb.getRules() != null ? kb.getRules() : Collections.<Rules>emptyList();
			for (Rules rule : rules) {
				if (matchesDevice(rule)) {
					ruleUsed = rule;
					break;
				}
			}
			kb.setRuleUsed(ruleUsed);
			mCameraKB = kb;
			mLoaded = true;
		} catch (JSONException e) {
			Log.e(TAG, "Invalid camera settings KB", e);
		}
	}

	public boolean isCameraKbLoaded() {
		return mLoaded;
	}

	public CameraSettings getCameraKB() {
		return mCameraKB;
	}

	/**
	 * @return the preview size of the rule in use, else 1280x720; never null.
	 */
	public Point getRecommendedResolution() {
		Parameters parameters = getRuleParameters();
		if (parameters != null) {
			try {
				// Integer.parseInt also throws NumberFormatException on null, so a missing width
				// or height falls back to 1280x720 too.
				return new Point(Integer.parseInt(parameters.getWidth()), Integer.parseInt(parameters.getHeight()));
			} catch (NumberFormatException e) {
				Log.e(TAG, "Invalid preview size in rule " + mCameraKB.getRuleUsed().getRuleName());
			}
		}
		return new Point(Default_Width, Default_Height);
	}

	/**
	 * @return the given parameters with the rule's camera settings applied.
	 */
	public Camera.Parameters getBestCameraParameters(Camera.Parameters parameters) {
		// Round-trips through the flattened string form, so the rule's settings override any key
		// already set on parameters.
		parameters.unflatten(getBestCamera2Parameters(parameters.flatten()));
		return parameters;
	}

	/**
	 * @param parameters the current settings as "key=value;key=value"
	 * @return the same settings followed by the rule's ones (a later key wins), or the given
	 * settings when the rule has none.
	 */
	public String getBestCamera2Parameters(String parameters) {
		Parameters ruleParameters = getRuleParameters();
		String settings = ruleParameters == null ? null : ruleParameters.getCameraCorrections();
		if (settings == null || settings.isEmpty()) {
			return parameters;
		}
		// Example: current "a=1;b=2" and rule "b=3" give "a=1;b=2;b=3".
		return (parameters == null || parameters.isEmpty()) ? settings : parameters + ";" + settings;
	}

	private Parameters getRuleParameters() {
		Rules rule = mCameraKB.getRuleUsed();
		if (rule == null || rule.getActions() == null) {
			return null;
		}
		return rule.getActions().get(0).getParameters();
	}

	private static boolean matchesDevice(Rules rule) {
		// All six checks must pass; Manager's SDK version is checked against the DMSDK bounds and
		// Build.VERSION.RELEASE against the OS bounds.
		return matches(rule.getModelName(), Build.MODEL) && matches(rule.getBrand(), Build.BRAND)
				&& matches(rule.getManufacturer(), Build.MANUFACTURER) && matches(rule.getHardware(), Build.HARDWARE)
				&& inRange(Manager.getInstance().getSdkVersion(), rule.getMinDMSDKVersion(), rule.getMaxDMSDKVersion())
				&& inRange(Build.VERSION.RELEASE, rule.getMinOSVersion(), rule.getMaxOSVersion());
	}

	/**
	 * A filter matches when the value (case ignored) contains, equals or starts with one of its
	 * entries; a filter with no entries, or none at all, matches every value.
	 */
	private static boolean matches(MatchBase filter, String value) {
		// The filter is skipped only when all three lists are null; a filter whose lists are
		// present but empty matches no value.
		if (filter == null || (filter.getContains() == null && filter.getMatches() == null && filter.getStartsWith() == null)) {
			return true;
		}
		String v = String.valueOf(value).toLowerCase(Locale.ROOT);
		for (String entry : orEmpty(filter.getContains())) {
			if (v.contains(entry.toLowerCase(Locale.ROOT))) return true;
		}
		for (String entry : orEmpty(filter.getMatches())) {
			if (v.equals(entry.toLowerCase(Locale.ROOT))) return true;
		}
		for (String entry : orEmpty(filter.getStartsWith())) {
			if (v.startsWith(entry.toLowerCase(Locale.ROOT))) return true;
		}
		return false;
	}

	private static List<String> orEmpty(List<String> list) {
		return list != null ? list : Collections.<String>emptyList();
	}

	private static boolean inRange(String version, String min, String max) {
		// Both bounds are inclusive and either may be absent; e.g. release "13" passes min "12.1"
		// and max "13".
		return (min == null || compareVersions(version, min) >= 0) && (max == null || compareVersions(version, max) <= 0);
	}

	/**
	 * Compares dotted versions number by number ("2.10" is above "2.8"; a missing number is 0).
	 */
	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int difference = Integer.compare(versionNumber(x, i), versionNumber(y, i));
			if (difference != 0) {
				return difference;
			}
		}
		return 0;
	}

	private static int versionNumber(String[] parts, int index) {
		// Non-digits are dropped before parsing, so "9-beta" reads as 9 and "r12" as 12, and a
		// part with no digits reads as 0.
		String digits = index < parts.length ? parts[index].replaceAll("\\D", "") : "";
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}
}
