/*
 * A HashMap whose put renames UPPER_UNDERSCORE keys to lowerCamel, with typed getters that parse
 * stored values and fall back to 0.
 */
package com.eldazo.scanm.domain;

import com.google.common.base.CaseFormat;
import com.eldazo.scanm.common.util.StringUtil;

import java.util.HashMap;

import org.apache.commons.lang3.math.NumberUtils;

public class ResultMap extends HashMap<String, Object> {

	// Stores keys converted from UPPER_UNDERSCORE column names to lowerCamel
	@Override
	public Object put(String key, Object value) {
		// For example, "DOT_SEQ" is stored as "dotSeq", so reads must use the camel-case key.
		return super.put(CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, key), value);
	}
	
	/**
	 * Stores the key unchanged, for keys that are already in their final form.
	 */
	public Object convertPut(String key, Object value) {
		return super.put(key, value);
	}

	public double getDouble(String key) {
		// The value is turned into a string by StringUtil; text that NumberUtils cannot parse
		// yields 0.
		return NumberUtils.toDouble(StringUtil.getString(this.get(key)), 0);
	}

	public float getFloat(String key) {
		return NumberUtils.toFloat(StringUtil.getString(this.get(key)), 0);
	}

	public int getInt(String key) {
		return StringUtil.parseInt(this.get(key));
	}

	public long getLong(String key) {
		return NumberUtils.toLong(StringUtil.getString(this.get(key)), 0);
	}

	public String getString(String key) {
		return StringUtil.getString(this.get(key));
	}

}
