package com.app.alixo.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A recognized track. fullJson is the JSON text it was read from, so a stored entry rebuilds the
 * same track. A field the reply lacks is left empty.
 */
public class ResultTrack {

    public String title;
    public String album;
    public String artist;
    public String songLink;
    public String fullJson;

    /**
     * Reads a result of the standard recognition.
     */
    public ResultTrack(JSONObject result) {
        title = result.optString("title");
        album = result.optString("album");
        artist = result.optString("artist");
        songLink = result.optString("song_link");
        fullJson = result.toString();
    }

    /**
     * Reads the candidate list of the humming recognition and takes the first (best) one.
     */
    public ResultTrack(JSONArray candidates) throws JSONException {
        this(candidates.getJSONObject(0));
        fullJson = candidates.toString();
    }
}
