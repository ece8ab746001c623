/*
 * Turns a camera-settings knowledge-base JSON string into a CameraSettings object: initWithJson
 * parses the text into mJsonObjKb, copies the top-level header strings, then builds one Rules
 * entry per element of the "rules" array. Each rule gathers its actions (name plus optional
 * parameters) and up to four device filters, each holding contains, matches and startsWith string
 * lists. The lookup helpers return null instead of throwing when a key is absent or has the wrong
 * type, so missing fields end up as null in the model.
 */
package com.talbemex.dms.imported.camerasettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KBParser {

	final String TAG = KBParser.class.getName();
	/**
	 * Created once per parser and returned by every initWithJson call, so a second call on the
	 * same instance overwrites fields of the same object rather than producing a new one.
	 */
	private CameraSettings mCameraSettings;
	/**
	 * Set by initWithJson; parseKBHeaders and parseRules read it, so it must be assigned before
	 * either runs.
	 */
	private JSONObject mJsonObjKb;
	
	//constructor
	public KBParser(){
		mCameraSettings = new CameraSettings();
	}
	
	/**
	 * Catches the JSONException that getJSONArray throws for a missing or non-array value, turning
	 * it into null.
	 */
	private JSONArray getJsonArray(String jsonString, JSONObject jsonObj){
		JSONArray jsonArray;
		try {
			jsonArray = jsonObj.getJSONArray(jsonString);
		} catch (JSONException e) {
			jsonArray = null;
		}
		return jsonArray;
	}
	
	private JSONObject getJsonItem(String jsonString, JSONObject jsonObj){
		JSONObject jsonItem;
		try {
			jsonItem = jsonObj.getJSONObject(jsonString);
		} catch (JSONException e) {
			jsonItem = null;
		}
		return jsonItem;
	}
	
	private String getJsonString(String jsonString, JSONObject jsonObj){
		String str;
		try {
			str = jsonObj.getString(jsonString);
		} catch (JSONException e) {
			str = null;
		}
		return str;
	}

	private Parameters getParameters(JSONObject jsonObject) {
		Parameters parameter;

		JSONObject jParametersObj = getJsonItem("parameters",jsonObject); 
		if(jParametersObj != null){

			parameter = new Parameters();

			String jWidth = getJsonString("width",jParametersObj);
			parameter.setWidth(jWidth);

			String jHeight = getJsonString("height",jParametersObj);
			parameter.setHeight(jHeight);

			String jLimited = getJsonString("limited",jParametersObj);
			parameter.setLimited(jLimited);

			String jPostProcessing = getJsonString("postProcessing",jParametersObj);
			parameter.setPostProcessing(jPostProcessing);

			String jSettings = getJsonString("settings",jParametersObj);
			// The "settings" key is stored through setCameraCorrections, not under a settings
			// name.
			parameter.setCameraCorrections(jSettings);

		}
		else{
			parameter = null;
		}
		return parameter;
	}

	private List<Actions> parseActions(JSONObject jsonObject){

		List<Actions> actions;

		JSONArray jActions = getJsonArray("actions", jsonObject);

		// An absent or empty "actions" array yields null, not an empty list.
		if(jActions != null && jActions.length() > 0){

			actions = new ArrayList<Actions>();

			for(int i = 0; i < jActions.length();i++ ){

				Actions action= new Actions();

				try {
					// getJSONObject throws if element i is not an object; the catch then returns
					// only the actions added before it.
					String jAction = getJsonString("action",jActions.getJSONObject(i));
					action.setAction(jAction);
					
					Parameters parameter = getParameters(jActions.getJSONObject(i));
					action.setParameters(parameter);

					actions.add(action);
				} catch (JSONException e) {
					e.printStackTrace();
					return actions;
				}
			}
		}
		else{
			actions = null;
		}


		return actions;
	}

	/**
	 * Returns null when the key is missing or the name is not one of the four known filters.
	 */
	private MatchBase parseFilter(String filterName, JSONObject jsonObject){
		MatchBase match = null;

		JSONObject jMatchesObject = getJsonItem(filterName, jsonObject);

		if(jMatchesObject != null){

			// String.matches treats the argument as a regex, but these literal names contain no
			// metacharacters, so it acts as an exact comparison.
			if(filterName.matches("modelName")){
				match = new ModelName();
			}
			else if(filterName.matches("brand")){
				match = new Brand();
			}
			else if(filterName.matches("manufacturer")){
				match = new Manufacturer();
			}
			else if(filterName.matches("hardware")){
				match = new Hardware();
			}


			if(match != null){

				List<String> contains = toStringList(getJsonArray("contains",jMatchesObject));
				match.setContains(contains);

				List<String> matches = toStringList(getJsonArray("matches",jMatchesObject));
				match.setMatches(matches);

				List<String> startsWith = toStringList(getJsonArray("startsWith",jMatchesObject));
				match.setStartsWith(startsWith);

			}
		}

		return match;
	}

	private void parseKBHeaders(){
		String jDocType = getJsonString("docType",mJsonObjKb);
		mCameraSettings.setDocType(jDocType);

		String jKbVersion = getJsonString("kbVersion",mJsonObjKb);
		mCameraSettings.setKbVersion(jKbVersion);

		String jPlatform = getJsonString("platform",mJsonObjKb);
		mCameraSettings.setPlatform(jPlatform);
	}

	private void parseRules() throws JSONException{
		List<Rules> rules;

		JSONArray jRulesArray = getJsonArray("rules",mJsonObjKb);

		// As with actions, a missing or empty "rules" array stores null in the settings.
		if(jRulesArray != null && jRulesArray.length() > 0){
			rules = new ArrayList<Rules>();

			for(int i = 0; i < jRulesArray.length();i++ ){

				Rules rule = new Rules();

				// A non-object element makes getJSONObject throw, and the exception leaves
				// initWithJson with no rules stored for this call.
				JSONObject jRuleObj = jRulesArray.getJSONObject(i);


				//get the actions
				List<Actions> actions = parseActions(jRuleObj);
				rule.setActions(actions);

				//get the modelName
				ModelName modelName = (ModelName) parseFilter("modelName",jRuleObj);
				rule.setModelName(modelName);


				//get the brand
				Brand brand = (Brand) parseFilter("brand",jRuleObj);
				rule.setBrand(brand);


				//get the hardware
				Hardware hardware = (Hardware) parseFilter("hardware",jRuleObj);
				rule.setHardware(hardware);


				//get the manufacturer
				Manufacturer manufacturer = (Manufacturer) parseFilter("manufacturer",jRuleObj);
				rule.setManufacturer(manufacturer);

				String maxDMSDKVersion = getJsonString("maxDMSDKVersion", jRuleObj);
				rule.setMaxDMSDKVersion(maxDMSDKVersion);


				String minDMSDKVersion = getJsonString("minDMSDKVersion", jRuleObj);
				rule.setMinDMSDKVersion(minDMSDKVersion);


				String maxOSVersion = getJsonString("maxOSVersion", jRuleObj);
				rule.setMaxOSVersion(maxOSVersion);


				String minOSVersion = getJsonString("minOSVersion", jRuleObj);
				rule.setMinOSVersion(minOSVersion);


				String ruleName = getJsonString("ruleName", jRuleObj);
				rule.setRuleName(ruleName);

				rules.add(rule);
			}
		}
		else {
			rules = null;
		}
		
		mCameraSettings.setRules(rules);
	}

	private List<String> toStringList(JSONArray jArray){
		List<String> list;
		// Null or empty input gives null; if getString fails part way, the strings read so far are
		// returned.
		if(jArray != null && jArray.length() > 0){

			list = new ArrayList<String>();
			for(int k = 0; k < jArray.length();k++){
				try {
					list.add(jArray.getString(k));
				} catch (JSONException e) {
					e.printStackTrace();
					return list;
				}

			}
		}
		else{
			list = null;
		}
		return list;
	} 

	public CameraSettings initWithJson(String jsonObject) throws JSONException{

		// Null or empty text skips parsing and returns the settings object unchanged, with all
		// fields null on a fresh parser.
		if(jsonObject != null && !jsonObject.isEmpty()){
			// Invalid JSON text throws JSONException here, before any header or rule is read.
			mJsonObjKb = new JSONObject(jsonObject);
			
			//parse Knowledge Base headers
			parseKBHeaders();
			
			//Parse rules	
			parseRules();
		}
		return mCameraSettings;
	}
}
