/*
 * A plain mutable bean: each field has one getter and one setter that copy the value in or out
 * without checks. objectFromJson fills a new bean through those setters from a JSON string. Keys
 * in the JSON other than the thirteen it reads are ignored, and nothing in this class writes a
 * bean back to JSON.
 */
package com.misarel.gsp.android.dc.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Flat model of one coin-gain record; the JSON keys are the snake_case field names.
 */
public class CoinGain {

	private String module;
	private String category;
	private String item_id;
	private String item_name;
	private int cost;
	private int num;
	private int coin1;
	private int coin2;
	private String currency;
	private int level;
	/**
	 * The stage fields start at 0, as the other int fields do by default, so an unset stage reads
	 * as 0, while the String fields start as null.
	 */
	private int current_stage = 0;
	private int high_stage = 0;
	private int stage_mode = 0;

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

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

	public int getCost() {
		return cost;
	}

	public void setCost(int cost) {
		this.cost = cost;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public int getCoin1() {
		return coin1;
	}

	public void setCoin1(int coin1) {
		this.coin1 = coin1;
	}

	public int getCoin2() {
		return coin2;
	}

	public void setCoin2(int coin2) {
		this.coin2 = coin2;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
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
	 * Returns null for null or an empty string; otherwise every one of the thirteen keys must be
	 * present, or JSONException is thrown.
	 */
	public static CoinGain objectFromJson(String json) throws JSONException {
		// Only the exact empty string is caught here. Whitespace or other non-JSON text goes on to
		// the parser and throws.
		if (json == null || json.equals("")) {
			return null;
		}
		// Text that is not a JSON object throws JSONException here, before any key is read.
		JSONObject obj = new JSONObject(json);
		// Keys are read in field order, and the first missing or unreadable one aborts the whole
		// parse with JSONException.
		String moduleTmp = obj.getString("module");
		String categoryTmp = obj.getString("category");
		String item_idTmp = obj.getString("item_id");
		String item_nameTmp = obj.getString("item_name");
		// Numeric keys go through getInt, so each one must be readable as an int.
		int costTmp = obj.getInt("cost");
		int numTmp = obj.getInt("num");
		int coin1Tmp = obj.getInt("coin1");
		int coin2Tmp = obj.getInt("coin2");
		String currencyTmp = obj.getString("currency");
		int levelTmp = obj.getInt("level");
		int current_stageTmp = obj.getInt("current_stage");
		int high_stageTmp = obj.getInt("high_stage");
		int stage_modeTmp = obj.getInt("stage_mode");

		// Built only after every key was read, so a failed read leaves no half-set model.
		CoinGain model = new CoinGain();
		model.setModule(moduleTmp);
		model.setCategory(categoryTmp);
		model.setItemId(item_idTmp);
		model.setItemName(item_nameTmp);
		model.setCost(costTmp);
		model.setNum(numTmp);
		model.setCoin1(coin1Tmp);
		model.setCoin2(coin2Tmp);
		model.setCurrency(currencyTmp);
		model.setLevel(levelTmp);
		model.setCurrentStage(current_stageTmp);
		model.setHighStage(high_stageTmp);
		model.setStageMode(stage_modeTmp);
		return model;
	}
}
