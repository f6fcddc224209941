/*
 * Answers the search framework's suggestion queries by scanning the static camera and category
 * data that CameraSearchActivity holds. A fresh in-memory cursor is built for every query. Nothing
 * is stored or cached here, so suggestions reflect whatever those static getters return at query
 * time. Inserts, updates and deletes are refused.
 */
package ru.velsania.android;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Search suggestions for the camera list: the cameras of CameraSearchActivity.getCameras() whose
 * name holds the typed text, in any case, and, in category mode, the matching categories. A row's
 * extra data is the CameraID, or "cat_" and the category's index, as CameraSearchActivity reads it.
 */
public class CameraSuggestionProvider extends ContentProvider {

    /**
     * The column order matches the Object[] rows added in query: row number, shown text, extra
     * data.
     */
    private static final String[] COLUMNS = {BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA};

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The typed text is the last path segment of .../search_suggest_query/<text>.
        String query = uri.getLastPathSegment();
        // With no text typed, the last segment is the path keyword itself. It is replaced by an
        // empty query, which every name contains, so everything is listed.
        if (query == null || SearchManager.SUGGEST_URI_PATH_QUERY.equals(query))
            query = "";
        query = query.trim().toLowerCase();

        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        // Row IDs run on from the categories into the cameras, so every row in the cursor gets a
        // distinct _ID.
        int rowID = 0;

        JSONObject cameraCategories = CameraSearchActivity.getCameraCategories();
        if (cameraCategories != null) {
            Iterator<String> keys = cameraCategories.keys();
            // i counts every key in iteration order, matched or not. So "cat_2" means the third
            // key the iterator yields, even if earlier keys were filtered out.
            for (int i = 0; keys.hasNext(); i++) {
                String name = keys.next();
                if (name.toLowerCase().contains(query))
                    cursor.addRow(new Object[]{rowID++, name, "cat_" + i});
            }
        }

        JSONArray cameras = CameraSearchActivity.getCameras();
        if (cameras != null) {
            for (int i = 0; i < cameras.length(); i++) {
                JSONObject camera = cameras.optJSONObject(i);
                String name = camera.optString("Name");
                // A camera without Name gives optString's empty string, which matches only an
                // empty query.
                if (name.toLowerCase().contains(query))
                    cursor.addRow(new Object[]{rowID++, name, Integer.toString(camera.optInt("CameraID"))});
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return SearchManager.SUGGEST_MIME_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
