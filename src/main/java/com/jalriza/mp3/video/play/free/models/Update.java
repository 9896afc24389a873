package com.jalriza.mp3.video.play.free.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The newest published version, with its text and the site to get it from.
 */
public class Update {
    private String version;
    private String text;
    private String site;
    private boolean test;

    /**
     * Returns null when the JSON is malformed or lacks one of the keys.
     */
    public static Update parseJSON(String json) {
        // All four keys are needed: a missing or non-boolean "test" makes the whole update null,
        // not just that field.
        try {
            JSONObject updateJSON = new JSONObject(json);
            Update update = new Update();
            update.version = updateJSON.getString("version");
            update.text = updateJSON.getString("text");
            update.site = updateJSON.getString("site");
            update.test = updateJSON.getBoolean("test");
            return update;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getVersion() {
        return version;
    }

    public String getText() {
        return text;
    }

    public String getSite() {
        return site;
    }

    public boolean isTest() {
        return test;
    }
}
