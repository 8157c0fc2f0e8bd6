package com.app.alixo.data;

/**
 * One stored recognition result, kept as the JSON text it was built from.
 */
public class DatabaseTrack {

    private final String json;

    public DatabaseTrack(String json) {
        this.json = json;
    }

    public String getJson() {
        return json;
    }
}
