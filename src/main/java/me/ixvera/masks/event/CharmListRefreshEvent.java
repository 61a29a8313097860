/*
 * Holds the given contact JSONArray by reference in a public field.
 */
package me.ixvera.masks.event;

import org.json.JSONArray;

/**
 * 暧昧的好友列表
 */
public class CharmListRefreshEvent {

    public JSONArray contactjson;

    public CharmListRefreshEvent(JSONArray contactjson) {
        this.contactjson = contactjson;
    }
}
