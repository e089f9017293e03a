/*
 * Holds one request template of flags, strings, ints and a string map, with plain getters and
 * setters that store any value without checks. reset puts every field back to its default, and the
 * constructor runs it, so a fresh or reset object holds no null string or map until a setter
 * stores one. clone gives a copy with its own prop map, while the other fields are copied as they
 * are. Nothing here sends or checks anything; callers read the fields back through the getters.
 */
package com.netease.unisdk.dctool;

import java.util.HashMap;
import java.util.Map;

/**
 * The request template that unisdkdctool's setters fill. Each request queues a clone of it, with
 * its own copy of the prop map, so later setter calls don't change a queued request.
 */
public class unisdkdctoolparams implements Cloneable {
    /**
     * The booleans start as false through reset; their setters store whatever is given.
     */
    private boolean logopen;
    private boolean usehttps;
    private String saurl;
    /**
     * String fields start as "" rather than null, so getters return "" until set; a setter given
     * null stores null until the next reset.
     */
    private String customize_host1;
    private String customize_host2;
    private String customize_host3;
    private String groupid;
    private String regionurl;
    private String uploadurl;
    /**
     * region, scene, serverport and type start at 0 after reset. No range is checked, so negative
     * values or ports above 65535 are kept as given.
     */
    private int region;
    private String product;
    private String os;
    private String osversion;
    private String mobiletype;
    private String networktype;
    private String starttype;
    private String username;
    private String userid;
    private String deviceid;
    private String channelname;
    private boolean initresult;
    private boolean signinresult;
    private boolean payment;
    private int scene;
    private String servername;
    private String serverip;
    private int serverport;
    private String serverlisturl;
    private String patchurl;
    private String patchlisturl;
    private int type;
    /**
     * Never null after construction: reset always assigns a new map and there is no setter, so
     * only reset and clone replace it.
     */
    private Map<String, String> prop;

    /**
     * Running reset here is what makes the defaults hold. Without it the strings and prop would be
     * null, and clone would throw a NullPointerException when copying the map.
     */
    public unisdkdctoolparams() {
        reset();
    }

    /** Back to an empty template: empty strings, zeros, false and no props. */
    public void reset() {
        logopen = false;
        usehttps = false;
        saurl = "";
        customize_host1 = "";
        customize_host2 = "";
        customize_host3 = "";
        groupid = "";
        regionurl = "";
        uploadurl = "";
        region = 0;
        product = "";
        os = "";
        osversion = "";
        mobiletype = "";
        networktype = "";
        starttype = "";
        username = "";
        userid = "";
        deviceid = "";
        channelname = "";
        initresult = false;
        signinresult = false;
        payment = false;
        scene = 0;
        servername = "";
        serverip = "";
        serverport = 0;
        serverlisturl = "";
        patchurl = "";
        patchlisturl = "";
        type = 0;
        // A new map rather than clear(): a map obtained earlier through getProp is detached and
        // keeps its entries, while the template starts empty.
        prop = new HashMap<>();
    }

    /**
     * super.clone copies every field as it stands. Primitives and immutable strings can be shared,
     * so only the map needs its own copy. The declared CloneNotSupportedException cannot arise,
     * because the class implements Cloneable.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        unisdkdctoolparams copy = (unisdkdctoolparams) super.clone();
        // The new map holds the same keys and values. For example, if the template holds {a=1},
        // putting b=2 into the template afterwards leaves the copy at {a=1}.
        copy.prop = new HashMap<>(prop);
        return copy;
    }

    /**
     * Returns the live map, not a copy. Callers add or remove props by changing it directly, and
     * those changes carry into the next clone.
     */
    public Map<String, String> getProp() {
        return prop;
    }

    public boolean isLogopen() {
        return logopen;
    }

    public void setLogopen(boolean logopen) {
        this.logopen = logopen;
    }

    public boolean isUsehttps() {
        return usehttps;
    }

    public void setUsehttps(boolean usehttps) {
        this.usehttps = usehttps;
    }

    public String getSaurl() {
        return saurl;
    }

    public void setSaurl(String saurl) {
        this.saurl = saurl;
    }

    public String getCustomize_host1() {
        return customize_host1;
    }

    public void setCustomize_host1(String customize_host1) {
        this.customize_host1 = customize_host1;
    }

    public String getCustomize_host2() {
        return customize_host2;
    }

    public void setCustomize_host2(String customize_host2) {
        this.customize_host2 = customize_host2;
    }

    public String getCustomize_host3() {
        return customize_host3;
    }

    public void setCustomize_host3(String customize_host3) {
        this.customize_host3 = customize_host3;
    }

    public String getGroupid() {
        return groupid;
    }

    public void setGroupid(String groupid) {
        this.groupid = groupid;
    }

    public String getRegionurl() {
        return regionurl;
    }

    public void setRegionurl(String regionurl) {
        this.regionurl = regionurl;
    }

    public String getUploadurl() {
        return uploadurl;
    }

    public void setUploadurl(String uploadurl) {
        this.uploadurl = uploadurl;
    }

    public int getRegion() {
        return region;
    }

    public void setRegion(int region) {
        this.region = region;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getOsversion() {
        return osversion;
    }

    public void setOsversion(String osversion) {
        this.osversion = osversion;
    }

    public String getMobiletype() {
        return mobiletype;
    }

    public void setMobiletype(String mobiletype) {
        this.mobiletype = mobiletype;
    }

    public String getNetworktype() {
        return networktype;
    }

    public void setNetworktype(String networktype) {
        this.networktype = networktype;
    }

    public String getStarttype() {
        return starttype;
    }

    public void setStarttype(String starttype) {
        this.starttype = starttype;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getDeviceid() {
        return deviceid;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public String getChannelname() {
        return channelname;
    }

    public void setChannelname(String channelname) {
        this.channelname = channelname;
    }

    public boolean isInitresult() {
        return initresult;
    }

    public void setInitresult(boolean initresult) {
        this.initresult = initresult;
    }

    public boolean isSigninresult() {
        return signinresult;
    }

    public void setSigninresult(boolean signinresult) {
        this.signinresult = signinresult;
    }

    public boolean isPayment() {
        return payment;
    }

    public void setPayment(boolean payment) {
        this.payment = payment;
    }

    public int getScene() {
        return scene;
    }

    public void setScene(int scene) {
        this.scene = scene;
    }

    public String getServername() {
        return servername;
    }

    public void setServername(String servername) {
        this.servername = servername;
    }

    public String getServerip() {
        return serverip;
    }

    public void setServerip(String serverip) {
        this.serverip = serverip;
    }

    public int getServerport() {
        return serverport;
    }

    public void setServerport(int serverport) {
        this.serverport = serverport;
    }

    public String getServerlisturl() {
        return serverlisturl;
    }

    public void setServerlisturl(String serverlisturl) {
        this.serverlisturl = serverlisturl;
    }

    public String getPatchurl() {
        return patchurl;
    }

    public void setPatchurl(String patchurl) {
        this.patchurl = patchurl;
    }

    public String getPatchlisturl() {
        return patchlisturl;
    }

    public void setPatchlisturl(String patchlisturl) {
        this.patchlisturl = patchlisturl;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
