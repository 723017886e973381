/*
 * Keeps the values of the last insert and answers with the given URI plus "/1", or with null when
 * refuse is set. Every other operation reports that nothing was found or changed.
 */
package com.fennero.voicechanger;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/** The device's media store as the ringtone option uses it: keeps what is inserted, or refuses the row. */
public class MediaStoreProvider extends ContentProvider {
    /**
     * Static, so a test can read it without a provider instance; each insert overwrites it,
     * including a refused one.
     */
    static ContentValues inserted;
    /**
     * Stays set across inserts until a test clears it.
     */
    static boolean refuse;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        inserted = values;
        return refuse ? null : Uri.withAppendedPath(uri, "1");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return "audio/mpeg";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
