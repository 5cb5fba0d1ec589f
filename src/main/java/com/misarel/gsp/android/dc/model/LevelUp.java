/*
 * Carries one level-change record with two level and experience pairs, a source, a date-time
 * string and a module name, and builds it from JSON text. objectFromJson reads all seven keys
 * before creating the object, so a missing key throws JSONException and no partial object is
 * returned.
 */
package com.misarel.gsp.android.dc.model;

import org.json.JSONException;
import org.json.JSONObject;

public class LevelUp {

	private int lv1;
	private int lv1_exp;
	private int lv2;
	private int lv2_exp;
	private String source;
	/**
	 * Kept as the raw string from the JSON; no date parsing or format check happens here.
	 */
	private String date_time;
	private String module;

	public int getLv1() {
		return lv1;
	}

	public void setLv1(int lv1) {
		this.lv1 = lv1;
	}

	public int getLv1_exp() {
		return lv1_exp;
	}

	public void setLv1_exp(int lv1_exp) {
		this.lv1_exp = lv1_exp;
	}

	public int getLv2() {
		return lv2;
	}

	public void setLv2(int lv2) {
		this.lv2 = lv2;
	}

	public int getLv2_exp() {
		return lv2_exp;
	}

	public void setLv2_exp(int lv2_exp) {
		this.lv2_exp = lv2_exp;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	/**
	 * The accessor is named getDatetime while the field and JSON key are date_time.
	 */
	public String getDatetime() {
		return date_time;
	}

	public void setDatetime(String date_time) {
		this.date_time = date_time;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	/**
	 * Null or empty text returns null; any other text that is not a JSON object throws.
	 */
	public static LevelUp objectFromJson(String json) throws JSONException{
		if(json==null|| json.equals("")){
			return null;
		}
		JSONObject obj = new JSONObject(json);
		int lv1Tmp = obj.getInt("lv1");
		int lv1_expTmp = obj.getInt("lv1_exp");
		int lv2Tmp = obj.getInt("lv2");
		int lv2_expTmp = obj.getInt("lv2_exp");
		String sourceTmp = obj.getString("source");
		String date_timeTmp = obj.getString("date_time");
		String moduleTmp = obj.getString("module");

		LevelUp model = new LevelUp();
		model.setLv1(lv1Tmp);
		model.setLv1_exp(lv1_expTmp);
		model.setLv2(lv2Tmp);
		model.setLv2_exp(lv2_expTmp);
		model.setSource(sourceTmp);
		model.setDatetime(date_timeTmp);
		model.setModule(moduleTmp);

		return model;
	}

}
