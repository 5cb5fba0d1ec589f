/*
 * Carries one item-gain record with category, item identity, source, count, level and stage
 * numbers, and builds it from JSON text. objectFromJson parses once and reads all nine keys into
 * locals. It then creates the object and fills it through the setters, so a missing key throws
 * JSONException before any object is made.
 */
package com.misarel.gsp.android.dc.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemGain {

	private String category;
	private String item_id;
	private String item_name;
	private String source;
	/**
	 * num and level are plain int with no range check; negative values are kept as given.
	 */
	private int num;
	private int level;
	/**
	 * These start at 0, which only shows for objects filled by hand, since the parser requires
	 * every stage key.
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
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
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
	 * Null or empty text yields null rather than an exception; whitespace-only or malformed text
	 * reaches the JSONObject constructor and throws.
	 */
	public static ItemGain objectFromJson(String json) throws JSONException{
		if(json==null|| json.equals("")){
			return null;
		}
		JSONObject obj = new JSONObject(json);
		String categoryTmp = obj.getString("category");
		String item_idTmp = obj.getString("item_id");
		String item_nameTmp = obj.getString("item_name");
		// The source key is required like the rest; a record without it cannot be parsed here.
		String sourceTmp = obj.getString("source");
		int numTmp = obj.getInt("num");
		int levelTmp = obj.getInt("level");
		int current_stageTmp = obj.getInt("current_stage");
		int high_stageTmp = obj.getInt("high_stage");
		int stage_modeTmp = obj.getInt("stage_mode");

		ItemGain model = new ItemGain();
		model.setCategory(categoryTmp);
		model.setItemId(item_idTmp);
		model.setItemName(item_nameTmp);
		model.setSource(sourceTmp);
		model.setNum(numTmp);
		model.setLevel(levelTmp);
		model.setCurrentStage(current_stageTmp);
		model.setHighStage(high_stageTmp);
		model.setStageMode(stage_modeTmp);
		return model;
	}
}
