/*
 * Checks that a track from either reply form (a single JSON object, or a JSON array of candidates)
 * survives being stored in FlashDatabase and read back after initialize runs again, and that
 * clearHistory leaves nothing after a further initialize.
 */
package com.app.alixo.data;

import static org.junit.Assert.assertEquals;

import com.app.alixo.utility.FlashDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @Test
    public void bothReplyFormsRoundTripThroughTheDatabase() throws JSONException {
        FlashDatabase.initialize(RuntimeEnvironment.getApplication());
        ResultTrack standard = new ResultTrack(new JSONObject(
                "{\"title\":\"T\",\"artist\":\"A\",\"album\":\"B\",\"song_link\":\"https://example.com/t\"}"));
        ResultTrack humming = new ResultTrack(new JSONArray(
                "[{\"score\":90,\"title\":\"Best\",\"artist\":\"X\"},{\"title\":\"Second\"}]"));
        // Both entries are built from each ResultTrack's fullJson, so the reloaded JSON can be
        // parsed again in its original form.
        FlashDatabase.addTrack(new DatabaseTrack(standard.fullJson));
        FlashDatabase.addTrack(new DatabaseTrack(humming.fullJson));

        // As after a restart of the app.
        FlashDatabase.initialize(RuntimeEnvironment.getApplication());
        assertEquals(2, FlashDatabase.getTracks().size());
        // This assumes getTracks keeps the order of addTrack: index 0 is parsed as an object and
        // index 1 as an array.
        ResultTrack first = new ResultTrack(new JSONObject(FlashDatabase.getTracks().get(0).getJson()));
        ResultTrack second = new ResultTrack(new JSONArray(FlashDatabase.getTracks().get(1).getJson()));
        assertEquals("T|A|B|https://example.com/t", first.title + "|" + first.artist + "|" + first.album + "|" + first.songLink);
        // The best candidate; what it lacks is empty.
        assertEquals("Best|X||", second.title + "|" + second.artist + "|" + second.album + "|" + second.songLink);

        FlashDatabase.clearHistory();
        FlashDatabase.initialize(RuntimeEnvironment.getApplication());
        assertEquals(0, FlashDatabase.getTracks().size());
    }
}
