/*
 * Holds app-wide settings as plain mutable fields, each with a getter and setter: two advertising
 * flags, a group of ytdl values (home, host, port, timeout, enabled flag, refetch number, three
 * search strings and a site exclusion string) and a demo URL. No accessor validates or converts
 * anything, so whatever a caller or deserializer stores is returned unchanged.
 */
package com.velrevel.streamplayer.extras.json;

public class GlobalConfig {

    /**
     * Fields that are never set keep Java defaults: false for the flags, 0 for the ints and null
     * for the strings, so readers must cope with a null host or a zero port.
     */
    private boolean ads;
    private boolean preroll;
    private String ytdl_home;
    private String ytdl_host;
    /**
     * No range is enforced here; a port outside 0–65535 or a negative timeout is stored and
     * returned as given.
     */
    private int ytdl_port;
    private int ytdl_timeout;
    private boolean ytdl_enabled;
    private int ytdl_refetch;
    /**
     * ytdl_search_engine is stored apart from the google and bing strings below, and nothing in
     * this class links its value to either of them.
     */
    private String ytdl_search_engine;
    private String ytdl_search_google;
    private String ytdl_search_bing;
    private String ytdl_search_sites_exclude;
    private String demo_url;

    public boolean isAds() {
        return ads;
    }

    public void setAds(boolean ads) {
        this.ads = ads;
    }

    public boolean isPreroll() {
        return preroll;
    }

    public void setPreroll(boolean preroll) {
        this.preroll = preroll;
    }

    public String getYtdl_home() {
        return ytdl_home;
    }

    public void setYtdl_home(String ytdl_home) {
        this.ytdl_home = ytdl_home;
    }

    public String getYtdl_host() {
        return ytdl_host;
    }

    public void setYtdl_host(String ytdl_host) {
        this.ytdl_host = ytdl_host;
    }

    public int getYtdl_port() {
        return ytdl_port;
    }

    public void setYtdl_port(int ytdl_port) {
        this.ytdl_port = ytdl_port;
    }

    public int getYtdl_timeout() {
        return ytdl_timeout;
    }

    public void setYtdl_timeout(int ytdl_timeout) {
        this.ytdl_timeout = ytdl_timeout;
    }

    public boolean isYtdl_enabled() {
        return ytdl_enabled;
    }

    public void setYtdl_enabled(boolean ytdl_enabled) {
        this.ytdl_enabled = ytdl_enabled;
    }

    public int getYtdl_refetch() {
        return ytdl_refetch;
    }

    public void setYtdl_refetch(int ytdl_refetch) {
        this.ytdl_refetch = ytdl_refetch;
    }

    public String getYtdl_search_engine() {
        return ytdl_search_engine;
    }

    public void setYtdl_search_engine(String ytdl_search_engine) {
        this.ytdl_search_engine = ytdl_search_engine;
    }

    public String getYtdl_search_google() {
        return ytdl_search_google;
    }

    public void setYtdl_search_google(String ytdl_search_google) {
        this.ytdl_search_google = ytdl_search_google;
    }

    public String getYtdl_search_bing() {
        return ytdl_search_bing;
    }

    public void setYtdl_search_bing(String ytdl_search_bing) {
        this.ytdl_search_bing = ytdl_search_bing;
    }

    public String getYtdl_search_sites_exclude() {
        return ytdl_search_sites_exclude;
    }

    public void setYtdl_search_sites_exclude(String ytdl_search_sites_exclude) {
        this.ytdl_search_sites_exclude = ytdl_search_sites_exclude;
    }

    public String getDemo_url() {
        return demo_url;
    }

    public void setDemo_url(String demo_url) {
        this.demo_url = demo_url;
    }
}
