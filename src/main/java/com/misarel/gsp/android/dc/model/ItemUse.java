/*
 * Carries one item-use record with category, item identity, the use string, count, level and stage
 * numbers, and builds it from JSON text. objectFromJson reads all nine keys into locals before
 * creating the object. It then fills the object through the setters, so any absent key throws
 * JSONException and no partial record is returned.
 */
package com.misarel.gsp.android.dc.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemUse {

	private String category;
	private String item_id;
	private String item_name;
	private String use;
	private int num;
	private int level;
	/**
	 * The 0 defaults matter only for objects built with the setters, because objectFromJson
	 * demands all three stage keys.
	 */
	private int current_stage = 0;
	private int high_stage = 0;
	private int stage_mode = 0;
	
	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	public String getItemId() {
		return item_id;
	}
	public void setItemId(String item_id) {
		this.item_id = item_id;
	}
	public String getItemName() {
		return item_name;
	}
	public void setItemName(String item_name) {
		this.item_name = item_name;
	}
	public String getUse() {
		return use;
	}
	public void setUse(String use) {
		this.use = use;
	}
	public int getNum() {
		return num;
	}
	public void setNum(int num) {
		this.num = num;
	}
	public int getLevel() {
		return level;
	}
	public void setLevel(int level) {
		this.level = level;
	}
	public int getCurrentStage() {
		return current_stage;
	}
	public void setCurrentStage(int current_stage) {
		this.current_stage = current_stage;
	}
	public int getHighStage() {
		return high_stage;
	}
	public void setHighStage(int high_stage) {
		this.high_stage = high_stage;
	}
	public int getStageMode() {
		return stage_mode;
	}
	public void setStageMode(int stage_mode) {
		this.stage_mode = stage_mode;
	}
	/**
	 * Null or empty text returns null; text that is only whitespace or is not a JSON object is
	 * handed to the parser and throws JSONException.
	 */
	public static ItemUse objectFromJson(String json) throws JSONException{
		if(json==null|| json.equals("")){
			return null;
		}
		JSONObject obj = new JSONObject(json);
		String categoryTmp = obj.getString("category");
		String item_idTmp = obj.getString("item_id");
		String item_nameTmp = obj.getString("item_name");
		// The use key is mandatory; getString throws when it is missing.
		String useTmp = obj.getString("use");
		int numTmp = obj.getInt("num");
		int levelTmp = obj.getInt("level");
		int current_stageTmp = obj.getInt("current_stage");
		int high_stageTmp = obj.getInt("high_stage");
		int stage_modeTmp = obj.getInt("stage_mode");

		ItemUse model = new ItemUse();
		model.setCategory(categoryTmp);
		model.setItemId(item_idTmp);
		model.setItemName(item_nameTmp);
		model.setUse(useTmp);
		model.setNum(numTmp);
		model.setLevel(levelTmp);
		model.setCurrentStage(current_stageTmp);
		model.setHighStage(high_stageTmp);
		model.setStageMode(stage_modeTmp);
		return model;
	}
}
