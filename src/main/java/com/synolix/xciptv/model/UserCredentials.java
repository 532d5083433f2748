/*
 * Immutable holder of the four stored user fields, built by UserDatabase from its single row. The
 * update task puts the server URL in front of each panel path and passes the username and password
 * as query parameters.
 */
package com.synolix.xciptv.model;

/**
 * The signed-in user of the IPTV panel.
 */
public class UserCredentials {
    private final String serverUrl;
    private final String host;
    private final String username;
    private final String password;

    /**
     * @param serverUrl the panel's base URL for player_api.php and xmltv.php
     * @param host the base URL for the /live/... stream URLs
     */
    public UserCredentials(String serverUrl, String host, String username, String password) {
        this.serverUrl = serverUrl;
        this.host = host;
        this.username = username;
        this.password = password;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getHost() {
        return host;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
