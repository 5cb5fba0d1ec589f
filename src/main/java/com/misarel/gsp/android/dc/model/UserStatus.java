/*
 * Values go in through setters and come out only through the *_S getters as decimal text, since no
 * getter returns the raw int or boolean. objectFromJson reads all fourteen keys first and only
 * then builds a status through the same setters, so a parse failure yields no object at all. A
 * status made with new and never set reports "0" for every value.
 */
package com.misarel.gsp.android.dc.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The common user status of a DC 9 record. The JSON keys are the snake_case field names; the *_S
 * getters give the values as the text that is sent.
 */
public class UserStatus {

	/**
	 * False until set, so isNew_S gives "0" by default.
	 */
	private boolean is_new;
	/**
	 * Every int field is 0 until set, and values are stored as given, with no range check.
	 */
	private int vip_level;
	private int game_coin;
	private int happy_coin;
	private int level;
	private int friendship;
	private int energy;
	private int exp;
	private int friend_num;
	private int friend_active_num;
	private int login_num;
	private int total_num;
	private int current_stage;
	private int high_stage;

	/**
	 * "1" for a new user, else "0".
	 */
	public String isNew_S() {
		return is_new ? "1" : "0";
	}

	public void setNew(boolean is_new) {
		this.is_new = is_new;
	}

	public String getVipLevel_S() {
		// String.valueOf writes plain decimal, e.g. 12 gives "12" and a stored -3 gives "-3".
		return String.valueOf(vip_level);
	}

	public void setVipLevel(int vip_level) {
		this.vip_level = vip_level;
	}

	public String getGameCoin_S() {
		return String.valueOf(game_coin);
	}

	public void setGameCoin(int game_coin) {
		this.game_coin = game_coin;
	}

	public String getHappyCoin_S() {
		return String.valueOf(happy_coin);
	}

	public void setHappyCoin(int happy_coin) {
		this.happy_coin = happy_coin;
	}

	public String getLevel_S() {
		return String.valueOf(level);
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getFriendship_S() {
		return String.valueOf(friendship);
	}

	public void setFriendship(int friendship) {
		this.friendship = friendship;
	}

	public String getEnergy_S() {
		return String.valueOf(energy);
	}

	public void setEnergy(int energy) {
		this.energy = energy;
	}

	public String getExp_S() {
		return String.valueOf(exp);
	}

	public void setExp(int exp) {
		this.exp = exp;
	}

	public String getFriendNum_S() {
		return String.valueOf(friend_num);
	}

	public void setFriendNum(int friend_num) {
		this.friend_num = friend_num;
	}

	public String getFriendActiveNum_S() {
		return String.valueOf(friend_active_num);
	}

	public void setFriendActiveNum(int friend_active_num) {
		this.friend_active_num = friend_active_num;
	}

	public String getLoginNum_S() {
		return String.valueOf(login_num);
	}

	public void setLoginNum(int login_num) {
		this.login_num = login_num;
	}

	public String getTotalNum_S() {
		return String.valueOf(total_num);
	}

	public void setTotalNum(int total_num) {
		this.total_num = total_num;
	}

	public String getCurrentStage_S() {
		return String.valueOf(current_stage);
	}

	public void setCurrentStage(int current_stage) {
		this.current_stage = current_stage;
	}

	public String getHighStage_S() {
		return String.valueOf(high_stage);
	}

	public void setHighStage(int high_stage) {
		this.high_stage = high_stage;
	}

	/**
	 * Returns null for null or an empty string; otherwise every one of the fourteen keys must be
	 * present, or JSONException is thrown.
	 */
	public static UserStatus objectFromJson(String json) throws JSONException {
		// Exactly null or "" returns null, and any other text, even blank, goes on to the parser.
		if (json == null || json.equals("")) {
			return null;
		}
		// Text that is not a JSON object throws JSONException here.
		JSONObject obj = new JSONObject(json);
		// is_new must hold a value readable as a boolean, and the first missing or unreadable key
		// of the fourteen stops the parse with JSONException.
		boolean is_newTmp = obj.getBoolean("is_new");
		// The thirteen counters below are read with getInt in field order.
		int vip_levelTmp = obj.getInt("vip_level");
		int game_coinTmp = obj.getInt("game_coin");
		int happy_coinTmp = obj.getInt("happy_coin");
		int levelTmp = obj.getInt("level");
		int friendshipTmp = obj.getInt("friendship");
		int energyTmp = obj.getInt("energy");
		int expTmp = obj.getInt("exp");
		int friend_numTmp = obj.getInt("friend_num");
		int friend_active_numTmp = obj.getInt("friend_active_num");
		int login_numTmp = obj.getInt("login_num");
		int total_numTmp = obj.getInt("total_num");
		int current_stageTmp = obj.getInt("current_stage");
		int high_stageTmp = obj.getInt("high_stage");

		// Created only after every read has succeeded, so no half-filled status escapes.
		UserStatus model = new UserStatus();
		model.setNew(is_newTmp);
		model.setVipLevel(vip_levelTmp);
		model.setGameCoin(game_coinTmp);
		model.setHappyCoin(happy_coinTmp);
		model.setLevel(levelTmp);
		model.setFriendship(friendshipTmp);
		model.setEnergy(energyTmp);
		model.setExp(expTmp);
		model.setFriendNum(friend_numTmp);
		model.setFriendActiveNum(friend_active_numTmp);
		model.setLoginNum(login_numTmp);
		model.setTotalNum(total_numTmp);
		model.setCurrentStage(current_stageTmp);
		model.setHighStage(high_stageTmp);
		// Keys beyond the fourteen read are ignored.
		return model;
	}
}
