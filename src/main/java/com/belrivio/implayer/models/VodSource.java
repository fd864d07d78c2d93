package com.belrivio.implayer.models;

import com.google.gson.annotations.SerializedName;

/**
 * One source of vod_sources.json (an Xtream panel, or a Plex or Emby server), and also the Gson
 * target of the Emby Connect exchange answer {"LocalUserId": "...", "AccessToken": "..."}.
 * Strings are never null.
 */
public class VodSource {

    private String portal;
    private String username;
    private String password;
    private String nickname;
    private String name;
    private String ip;
    private String port;
    private String token;
    private String scheme;
    private String connectId;
    private boolean plex;
    private boolean emby;

    @SerializedName("AccessToken")
    private String accessToken;

    @SerializedName("LocalUserId")
    private String userId;

    public VodSource(String portal, String username, String password, String nickname) {
        this.portal = portal;
        this.username = username;
        this.password = password;
        this.nickname = nickname;
    }

    /** Makes this a Plex server source. */
    public void setPlex(String name, String ip, String token, String port, String scheme) {
        this.plex = true;
        this.name = name;
        this.ip = ip;
        this.token = token;
        this.port = port;
        this.scheme = scheme;
    }

    /** Makes this an Emby server source; ip is the server's base URL. */
    public void setEmby(String name, String ip, String token, String connectId) {
        this.emby = true;
        this.name = name;
        this.ip = ip;
        this.token = token;
        this.connectId = connectId;
    }

    public boolean isPlex() {
        return plex;
    }

    public boolean isEmby() {
        return emby;
    }

    public String getName() {
        return orEmpty(name);
    }

    public String getNickname() {
        return orEmpty(nickname);
    }

    public String getPortal() {
        return orEmpty(portal);
    }

    public String getUsername() {
        return orEmpty(username);
    }

    public String getPassword() {
        return orEmpty(password);
    }

    public String getIp() {
        return orEmpty(ip);
    }

    public String getPort() {
        return orEmpty(port);
    }

    public String getToken() {
        return orEmpty(token);
    }

    public String getScheme() {
        return orEmpty(scheme);
    }

    public String getConnectId() {
        return orEmpty(connectId);
    }

    /** The Emby access token of the exchange answer. */
    public String getAccessToken() {
        return orEmpty(accessToken);
    }

    /** The Emby user id of the exchange answer (its LocalUserId). */
    public String getUserId() {
        return orEmpty(userId);
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
