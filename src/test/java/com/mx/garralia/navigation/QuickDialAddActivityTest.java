/*
 * Drives QuickDialAddActivity under Robolectric and then checks the quick dial store. The ok
 * helper fills the form, taps OK, appends a latch task to LocalIOWorker, waits up to ten seconds
 * for it to run, then idles the main looper so the reply reaches the activity before the
 * assertions. The tests cover tab switching, manual adds with http put in front of the url,
 * duplicate refusal, a store that refuses inserts, editing by row id and errors for blank fields.
 */
package com.mx.garralia.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.mx.core.LocalIOWorker;
import com.mx.garralia.LibActivity;
import com.mx.garralia.R;
import com.mx.garralia.navigation.QuickDialDbWrapper.QuickDialItemData;

@RunWith(RobolectricTestRunner.class)
public class QuickDialAddActivityTest {

    /**
     * Intent action that opens the activity in edit mode on its manual page.
     */
    private static final String EDIT = "com.mx.quickdial.EDIT_QUICKDIAL";

    /**
     * Starts the host activity, whose first content row holds the button that shows the quick dial
     * grid.
     */
    private static LibActivity openApp() {
        return Robolectric.buildActivity(LibActivity.class).setup().get();
    }

    private static QuickDialAddActivity open(Intent intent) {
        return Robolectric.buildActivity(QuickDialAddActivity.class, intent).setup().get();
    }

    private static EditText field(Activity a, int id) {
        return a.findViewById(id);
    }

    /** Fills the manual form, taps OK and waits for the store job and its reply. */
    private static void ok(Activity a, String title, String url) throws Exception {
        field(a, R.id.quickdial_adddial_name).setText(title);
        field(a, R.id.quickdial_adddial_url).setText(url);
        a.findViewById(R.id.quickdial_adddial_ok).performClick();
        CountDownLatch done = new CountDownLatch(1);
        // The latch task is appended after the OK tap has queued its work, and it opens the latch
        // once the worker reaches it.
        LocalIOWorker.getInstance().append(done::countDown);
        // Fails the test instead of hanging when the worker has not reached the latch within ten
        // seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertToast(Activity a, int resId) {
        assertEquals(a.getString(resId), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The selected tab has white text and a visible underline; the other tab has the given color
     * resource and an underline that is invisible but still takes space.
     */
    private static void assertTabs(Activity a, int page, int on, int onLine, int off, int offLine) {
        assertEquals(page, ((ViewPager) a.findViewById(R.id.quickdial_pager)).getCurrentItem());
        assertEquals(0xffffffff, ((TextView) a.findViewById(on)).getCurrentTextColor());
        assertEquals(View.VISIBLE, a.findViewById(onLine).getVisibility());
        assertEquals(a.getColor(0x7f060008), ((TextView) a.findViewById(off)).getCurrentTextColor());
        assertEquals(View.INVISIBLE, a.findViewById(offLine).getVisibility());
    }

    @Test
    public void tabTapsSwitchPageAndTabLookAndEditOpensManualPage() {
        // A plain intent opens on page 0, the recommended tab; each tab tap moves the pager and
        // swaps both tabs' looks.
        QuickDialAddActivity a = open(new Intent());
        int rec = R.id.quickdial_recommend, recLine = R.id.iv_website_line;
        int man = R.id.quickdial_add_manually, manLine = R.id.iv_manually_add_line;
        assertTabs(a, 0, rec, recLine, man, manLine);
        a.findViewById(man).performClick();
        assertTabs(a, 1, man, manLine, rec, recLine);
        a.findViewById(rec).performClick();
        assertTabs(a, 0, rec, recLine, man, manLine);
        // The edit action alone, with no extras, opens on the manual page.
        assertTabs(open(new Intent(EDIT)), 1, man, manLine, rec, recLine);
    }

    @Test
    public void addManuallyStoresWithHttpShowsInGridAndRefusesDuplicate() throws Exception {
        LibActivity lib = openApp();
        ViewGroup row = (ViewGroup) ((ViewGroup) lib.findViewById(android.R.id.content)).getChildAt(0);
        // Tapping hide shows the grid popup; its content view is kept to check that it reloads
        // after the add.
        row.getChildAt(1).performClick();
        View layer = shadowOf(lib.getApplication()).getLatestPopupWindow().getContentView();

        QuickDialAddActivity a = open(new Intent());
        ok(a, "Example", "example.org");
        assertTrue(QuickDialDbWrapper.isExistQuickDialItem("http://example.org"));
        assertEquals("Example", QuickDialDbWrapper.queryQuickDialItems(null).get(0).title);
        assertToast(a, R.string.quickdial_add_succussful);
        assertTrue(a.isFinishing());
        ViewGroup cells = layer.findViewById(R.id.cell_layout);
        // The open grid shows the new row after the add, with no reload called by the test.
        assertEquals(1, cells.getChildCount());
        assertEquals("Example", ((MxQuickItemView) cells.getChildAt(0)).getText());

        QuickDialAddActivity again = open(new Intent());
        // The same url typed with its scheme matches the stored row, so nothing is added and the
        // form stays open.
        ok(again, "Other", "http://example.org");
        assertToast(again, R.string.quickdial_exists);
        assertEquals(1, QuickDialDbWrapper.queryQuickDialItems(null).size());
        assertFalse(again.isFinishing());

        // A store that refuses the row shows no success and keeps the form open.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(a.getDatabasePath("quickdial.db").getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
        // This trigger makes every later insert into quickdial fail with an abort.
        db.execSQL("CREATE TRIGGER refuse BEFORE INSERT ON quickdial BEGIN SELECT RAISE(ABORT, 'full'); END");
        db.close();
        int toasts = ShadowToast.shownToastCount();
        ok(again, "Full", "full.example");
        // No new toast at all: the failure shows neither the success message nor the duplicate
        // message.
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertFalse(again.isFinishing());
    }

    @Test
    public void startedAloneOpensItsOwnStoreAndAddsManually() throws Exception {
        // No LibActivity runs here, so the add screen must open the database by itself; the check
        // reads the file directly, not through QuickDialDbWrapper.
        QuickDialAddActivity a = open(new Intent());
        ok(a, "Cold", "cold.test");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                a.getDatabasePath("quickdial.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT title, url FROM quickdial", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Cold", c.getString(0));
            assertEquals("http://cold.test", c.getString(1));
            assertEquals(1, c.getCount());
        }
        db.close();
        assertToast(a, R.string.quickdial_add_succussful);
        assertTrue(a.isFinishing());
    }

    @Test
    public void editShowsRowStoresChangesAndRefusesMissingRow() throws Exception {
        LibActivity lib = openApp();
        // The row is inserted straight into the store, and its id goes into the edit intent.
        int id = (int) QuickDialDbWrapper.addQuickDial("Old", "http://old.example");
        Intent edit = new Intent(EDIT).putExtra("title", "Old")
                .putExtra("url", "http://old.example").putExtra("id", id);
        // The edit action resolves to this activity through the package manager.
        assertEquals(QuickDialAddActivity.class.getName(),
                lib.getPackageManager().resolveActivity(edit, 0).activityInfo.name);
        QuickDialAddActivity a = open(edit);
        assertEquals("Old", field(a, R.id.quickdial_adddial_name).getText().toString());
        assertEquals("http://old.example", field(a, R.id.quickdial_adddial_url).getText().toString());
        assertEquals(a.getString(R.string.quickdial_edit),
                ((Button) a.findViewById(R.id.quickdial_adddial_ok)).getText().toString());

        // The apostrophe in the title checks that the text is stored exactly as typed.
        ok(a, "Bob's", "new.example");
        QuickDialItemData stored = QuickDialDbWrapper.queryQuickDialItemByRowId(id, null);
        assertEquals("Bob's", stored.title);
        assertEquals("http://new.example", stored.url);
        assertToast(a, R.string.quickdial_edit_succussful);
        assertTrue(a.isFinishing());

        // An id with no row behind it: the screen shows the quickdial_exists message and stores
        // nothing under the new url.
        QuickDialAddActivity none = open(edit.putExtra("id", id + 1));
        ok(none, "Gone", "gone.example");
        assertToast(none, R.string.quickdial_exists);
        assertFalse(QuickDialDbWrapper.isExistQuickDialItem("http://gone.example"));
    }

    @Test
    public void blankTitleOrUrlShowsFieldErrorAndStoresNothing() throws Exception {
        QuickDialAddActivity a = open(new Intent());
        // Whitespace-only text counts as blank, so the name field gets an error; the next call
        // checks the url field the same way.
        ok(a, "  ", "example.org");
        assertEquals(a.getString(R.string.quickdial_error_empty_title),
                field(a, R.id.quickdial_adddial_name).getError());
        ok(a, "Example", " ");
        assertEquals(a.getString(R.string.quickdial_erroe_empty_url),
                field(a, R.id.quickdial_adddial_url).getError());
        assertTrue(QuickDialDbWrapper.queryQuickDialItems(null).isEmpty());
        // The form stays open after both refusals.
        assertFalse(a.isFinishing());
    }
}
