package com.app.alixo.utility;

/**
 * Called once when the app starts; nothing in the app reads anything of it.
 */
public class YoutubeApi {

    public static void Initialize() {
    }
}
