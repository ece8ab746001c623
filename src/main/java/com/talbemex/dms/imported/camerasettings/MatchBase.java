package com.talbemex.dms.imported.camerasettings;

import java.util.List;

/**
 * Holds one filter's string lists. KBParser leaves each list null when its key is missing or its
 * array is empty, never an empty list.
 */
public class MatchBase {
	
	private List<String> contains;
	private List<String> matches;
	private List<String> startsWith;
	
	/**
	 * @return The contains
	 */
	public List<String> getContains() {
	
		return contains;
	}
	/**
	 * @return The matches
	 */
	public List<String> getMatches() {
	
		return matches;
	}
	/**
	 * @return The startsWith
	 */
	public List<String> getStartsWith() {
	
		return startsWith;
	}
	/**
	 * @param contains The contains to set
	 */
	public void setContains(List<String> contains) {
	
		this.contains = contains;
	}
	/**
	 * @param matches The matches to set
	 */
	public void setMatches(List<String> matches) {
	
		this.matches = matches;
	}
	/**
	 * @param startsWith The startsWith to set
	 */
	public void setStartsWith(List<String> startsWith) {
	
		this.startsWith = startsWith;
	}

}
