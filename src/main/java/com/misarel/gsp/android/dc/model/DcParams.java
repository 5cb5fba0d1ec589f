/*
 * Groups a unique key, a platform string and a server node into one mutable settings object;
 * nothing here checks the values.
 */
package com.misarel.gsp.android.dc.model;

public class DcParams {

    /**
     * DC的服务节点
     */
    public enum DcServerNode {
        US,
        QQ,
        CN,
        TW,
        QA1,
        QA2
    };

    private String uniqueKey;

    private String platform;

    /**
     * Null until setDcServerNode is called; otherwise it holds one of the six enum constants.
     */
    private DcServerNode dcServerNode;

    public String getUniqueKey() {
        return uniqueKey;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public DcServerNode getDcServerNode() {
        return dcServerNode;
    }

    public void setDcServerNode(DcServerNode dcServerNode) {
        this.dcServerNode = dcServerNode;
    }
}
