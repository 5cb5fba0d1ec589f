/*
 * Carries one consumption record made of item details, cost and currency figures, two account
 * amounts, and level and stage numbers, and builds it from JSON text. objectFromJson parses the
 * text once and reads every field into a local first. Only then does it create the object and fill
 * it through the setters, so a missing key stops parsing before any object exists. Objects can
 * also be built directly with the setters, which do no checks.
 */
package com.misarel.gsp.android.dc.model;

import org.json.JSONException;
import org.json.JSONObject;

public class CoinConsume {

    private String category;
    private String item_id;
    private String item_name;
    private int cost;
    private int revenue_cost;
    private int num;
    private int coin1;
    private int coin2;
    private String currency;
    private float main_account;
    /**
     * The two account amounts are float, so values parsed as double lose precision when stored;
     * for example 12345678.9 is kept as 12345679.0.
     */
    private float second_accound;
    private int level;
    /**
     * These three start at 0, but that default only shows for objects filled by hand, since
     * objectFromJson requires every stage key.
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

    public int getCost() {
        return cost;
    }

    public void setCost(int cost) {
        this.cost = cost;
    }

    public int getRevenueCost() {
        return revenue_cost;
    }

    public void setRevenueCost(int revenue_cost) {
        this.revenue_cost = revenue_cost;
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

    public float getMainAccount() {
        return main_account;
    }

    public void setMainAccount(float main_account) {
        this.main_account = main_account;
    }

    /**
     * Accessor names follow the field spelling second_accound, the same spelling objectFromJson
     * uses as the JSON key.
     */
    public float getSecondAccound() {
        return second_accound;
    }

    public void setSecondAccound(float second_accound) {
        this.second_accound = second_accound;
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
     * Returns null for null or empty text; a whitespace-only string still reaches the parser,
     * which throws JSONException, as does malformed text.
     */
    public static CoinConsume objectFromJson(String json) throws JSONException {
        if (json == null || json.equals("")) {
            return null;
        }
        JSONObject obj = new JSONObject(json);
        // All fifteen keys are required: getString, getInt and getDouble throw JSONException when
        // a key is absent, so the method succeeds only for a complete record.
        String categoryTmp = obj.getString("category");
        String item_idTmp = obj.getString("item_id");
        String item_nameTmp = obj.getString("item_name");
        int costTmp = obj.getInt("cost");
        int revenue_costTmp = obj.getInt("revenue_cost");
        int numTmp = obj.getInt("num");
        int coin1Tmp = obj.getInt("coin1");
        int coin2Tmp = obj.getInt("coin2");
        String currencyTmp = obj.getString("currency");
        // Read as double because JSONObject has no float getter; the value is narrowed with a cast
        // when it is passed to the setter below.
        double main_accountTmp = obj.getDouble("main_account");
        double second_accoundTmp = obj.getDouble("second_accound");
        int levelTmp = obj.getInt("level");
        int current_stageTmp = obj.getInt("current_stage");
        int high_stageTmp = obj.getInt("high_stage");
        int stage_modeTmp = obj.getInt("stage_mode");

        CoinConsume model = new CoinConsume();
        model.setCategory(categoryTmp);
        model.setItemId(item_idTmp);
        model.setItemName(item_nameTmp);
        model.setCost(costTmp);
        model.setRevenueCost(revenue_costTmp);
        model.setNum(numTmp);
        model.setCoin1(coin1Tmp);
        model.setCoin2(coin2Tmp);
        model.setCurrency(currencyTmp);
        // The cast to float rounds to the nearest float value, which can change the last digits of
        // large or finely divided amounts.
        model.setMainAccount((float)main_accountTmp);
        model.setSecondAccound((float)second_accoundTmp);
        model.setLevel(levelTmp);
        model.setCurrentStage(current_stageTmp);
        model.setHighStage(high_stageTmp);
        model.setStageMode(stage_modeTmp);
        return model;
    }
}
