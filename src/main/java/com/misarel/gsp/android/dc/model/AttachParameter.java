/*
 * Holds three string values and builds them from JSON text; a caller either fills the object
 * through the setters or passes a JSON string to objectFromJson, which returns null for null or
 * empty input.
 */
package com.misarel.gsp.android.dc.model;

import org.json.JSONException;
import org.json.JSONObject;

public class AttachParameter {

    /**
     * Each of the three fields starts as null, so an object made with the constructor and not
     * filled returns null from every getter.
     */
    private String partition = null;

    private String server = null;

    private String role_id = null;

    public String getPartition() {
        return partition;
    }

    public void setPartition(String partition) {
        this.partition = partition;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getRole_id() {
        return role_id;
    }

    public void setRole_id(String role_id) {
        this.role_id = role_id;
    }

    /**
     * All three keys must be present, otherwise getString throws JSONException and no object is
     * returned.
     */
    public static AttachParameter objectFromJson(String json) throws JSONException {
        if (json == null || json.equals("")) {
            return null;
        }
        JSONObject obj = new JSONObject(json);
        String partitionTmp = obj.getString("partition");
        String serverTmp = obj.getString("server");
        String role_idTmp = obj.getString("role_id");
        AttachParameter model = new AttachParameter();
        model.partition = partitionTmp;
        model.server = serverTmp;
        model.role_id = role_idTmp;
        return model;
    }

}
