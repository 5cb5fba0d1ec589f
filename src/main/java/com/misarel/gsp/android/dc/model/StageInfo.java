/*
 * Carries one stage outcome, made of a result flag, an item-used flag, the level, current and
 * highest stage, stage mode and stage time, all parsed from JSON text by objectFromJson. Parsing
 * reads every key into a local before the object is created, so a missing key throws JSONException
 * and nothing is returned.
 */
package com.misarel.gsp.android.dc.model;

import org.json.JSONException;
import org.json.JSONObject;

public class StageInfo {

	/**
	 * These fields have no explicit initializer, so an object built with the constructor holds
	 * false and 0 until the setters run.
	 */
	private boolean result;
	private boolean use_item;
	private int level;
	private int current_stage;
	private int high_stage;
	private int stage_mode;
	private int stage_time;

	public boolean isResult() {
		return result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	public boolean isUseItem() {
		return use_item;
	}

	public void setUseItem(boolean use_item) {
		this.use_item = use_item;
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

	public int getStageTime() {
		return stage_time;
	}

	public void setStageTime(int stage_time) {
		this.stage_time = stage_time;
	}

	public static StageInfo objectFromJson(String json) throws JSONException {
		if (json == null || json.equals("")) {
			return null;
		}
		JSONObject obj = new JSONObject(json);
		// Both flags are read with getBoolean, which throws JSONException when a key is absent.
		boolean resultTmp = obj.getBoolean("result");
		boolean use_itemTmp = obj.getBoolean("use_item");
		int levelTmp = obj.getInt("level");
		int current_stageTmp = obj.getInt("current_stage");
		int high_stageTmp = obj.getInt("high_stage");
		int stage_modeTmp = obj.getInt("stage_mode");
		int stage_timeTmp = obj.getInt("stage_time");

		StageInfo model = new StageInfo();
		model.setResult(resultTmp);
		model.setUseItem(use_itemTmp);
		model.setLevel(levelTmp);
		model.setCurrentStage(current_stageTmp);
		model.setHighStage(high_stageTmp);
		model.setStageMode(stage_modeTmp);
		model.setStageTime(stage_timeTmp);
		return model;
	}

}
