package com.app.alixo.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.app.alixo.data.DatabaseTrack;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores each recognition result as its JSON text in one SQLite table, and keeps the stored
 * tracks in memory, oldest first.
 */
public class FlashDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "flash.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_TRACKS = "tracks";

    private static FlashDatabase database;
    private static List<DatabaseTrack> tracks;

    private FlashDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_TRACKS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }

    /**
     * Opens the database and loads what is stored.
     */
    public static void initialize(Context context) {
        database = new FlashDatabase(context);
        List<DatabaseTrack> loaded = new ArrayList<>();
        Cursor cursor = database.getReadableDatabase().query(TABLE_TRACKS, new String[]{"json"}, null, null, null, null, "id");
        while (cursor.moveToNext()) {
            loaded.add(new DatabaseTrack(cursor.getString(0)));
        }
        cursor.close();
        tracks = loaded;
    }

    /**
     * The stored tracks, oldest first; null until initialize has run.
     */
    public static List<DatabaseTrack> getTracks() {
        return tracks;
    }

    public static void addTrack(DatabaseTrack track) {
        ContentValues values = new ContentValues();
        values.put("json", track.getJson());
        database.getWritableDatabase().insert(TABLE_TRACKS, null, values);
        tracks.add(track);
    }

    public static void clearHistory() {
        database.getWritableDatabase().delete(TABLE_TRACKS, null, null);
        tracks.clear();
    }
}
