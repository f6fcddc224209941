/*
 * Checks camera search through the app's suggestion provider: suggest queries it with the content
 * URI the system search dialog uses and reads each row's shown text and intent extra data. choose
 * plays the dialog's part when a row is picked, starting CameraSearchActivity with that extra
 * data, and the tests check what that activity opens for a camera row and for a category row.
 */
package ru.velsania.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SearchTest extends AppTestCase {

	/** The suggestion rows for the typed text, as the search dialog asks the provider for them. */
	private static List<String[]> suggest(CameraListActivity list, String text) {
		// The typed text is URI-encoded as the path segment after search_suggest_query, so spaces
		// and Cyrillic letters reach the provider intact.
		Uri uri = Uri.parse("content://net.sevstar.fcam.CameraSuggestionProvider/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/" + Uri.encode(text));
		List<String[]> rows = new ArrayList<>();
		// try-with-resources closes the cursor; a missing column throws from getColumnIndexOrThrow
		// rather than giving -1.
		try (Cursor cursor = list.getContentResolver().query(uri, null, null, null, null)) {
			while (cursor.moveToNext())
				rows.add(new String[]{cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)),
						cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA))});
		}
		return rows;
	}

	/** What choosing a suggestion starts: the searchable activity with the row's extra data. */
	private static CameraSearchActivity choose(CameraListActivity list, String extraData) {
		Intent intent = new Intent(Intent.ACTION_VIEW).setClass(list, CameraSearchActivity.class).putExtra(SearchManager.EXTRA_DATA_KEY, extraData);
		return Robolectric.buildActivity(CameraSearchActivity.class, intent).setup().get();
	}

	@Test
	public void aCameraFoundByPartOfItsNameOpensItsScreen() {
		CameraListActivity list = signIn("ivanov", "ivanov-pass");
		// «арК» matches the middle of «Парковка» despite the capital К, so any part of the name
		// matches regardless of case; a single space matches all four of ivanov's cameras.
		List<String[]> rows = suggest(list, "арК");
		assertEquals(1, rows.size());
		assertEquals("Парковка", rows.get(0)[0]);
		assertEquals(4, suggest(list, " ").size());

		CameraSearchActivity search = choose(list, rows.get(0)[1]);
		Intent player = shadowOf(search).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), player.getComponent().getClassName());
		// The camera row's extra data leads to MainActivity for camera 203.
		assertEquals(203, player.getIntExtra("cameraID", 0));
	}

	@Test
	public void aCategoryRowShowsThatCategoryOnTheList() {
		CameraListActivity list = signIn("petrova", "petrova-pass");
		List<String[]> rows = suggest(list, "подъ");
		assertEquals(1, rows.size());
		assertEquals("Подъезды", rows.get(0)[0]);

		choose(list, rows.get(0)[1]);
		// The category row switches the already open list to «Подъезды», whose two cameras start
		// with «Подъезд 1».
		waitFor(() -> grid(list).getChildCount() == 2);
		assertEquals("Подъезд 1", tileName(list, 0));
	}
}
