/*
 * Checks the rules of QuickDialDbWrapper's store through the store a freshly built LibActivity
 * opens. A URL can be stored only once. Folders keep their children in the order given, and a
 * child leaves when its parent is reset. Updates and reads on an absent row id report no change.
 * The titles helper flattens one level of the store into a space-separated string, so each
 * assertion compares order at a glance: null gives the top level, a folder's row id gives its
 * children.
 */
package com.mx.garralia.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.mx.garralia.LibActivity;
import com.mx.garralia.navigation.QuickDialDbWrapper.QuickDialItemData;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The store's rules, on the store that LibActivity opens. */
@RunWith(RobolectricTestRunner.class)
public class QuickDialDbWrapperTest {

    /**
     * The assertions on whole listings, such as titles(null) being just "a", assume each test
     * starts with an empty store.
     */
    @Before
    public void startApp() {
        Robolectric.buildActivity(LibActivity.class).setup();
    }

    /**
     * Trimming drops the trailing space, so an empty level gives "" and a single item gives just
     * its title.
     */
    private static String titles(String parentId) {
        StringBuilder sb = new StringBuilder();
        for (QuickDialItemData info : QuickDialDbWrapper.queryQuickDialItems(parentId)) {
            sb.append(info.title).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void aUrlIsAddedOnce() {
        long a = QuickDialDbWrapper.addQuickDial("a", "http://a.example/");
        assertTrue(a > 0);
        // Both add paths return -2 for a URL already stored, and the new title is not listed.
        assertEquals(-2, QuickDialDbWrapper.addQuickDial("again", "http://a.example/"));
        assertEquals(-2, QuickDialDbWrapper.addWebToQuickDial("again", "http://a.example/", null, null));
        assertEquals("a", titles(null));
        QuickDialItemData info = QuickDialDbWrapper.queryQuickDialItemByRowId((int) a, "");
        assertTrue(info.deletable);
        assertFalse(info.isFolder);
        // A plain add lands at the top level, which the store reports as a null parent id.
        assertNull(info.parentId);
    }

    @Test
    public void foldersHoldTheirChildrenInOrderUntilTheyLeave() {
        String a = String.valueOf(QuickDialDbWrapper.addQuickDial("a", "http://a.example/"));
        String b = String.valueOf(QuickDialDbWrapper.addQuickDial("b", "http://b.example/"));
        int c = (int) QuickDialDbWrapper.addQuickDial("c", "http://c.example/");
        // A null parent makes a new top-level folder holding the ids listed after the position,
        // here b then a in that order. The folder's row id comes back as a string, used for
        // renaming and as the parent id in titles(folder).
        String folder = QuickDialDbWrapper.insertFolderItem(null, null, 1, b, a);
        assertTrue(QuickDialDbWrapper.changeFolderName(folder, "F"));
        assertEquals("F c", titles(null));
        assertEquals("b a", titles(folder));

        // a child put into a folder goes ahead of those there
        QuickDialDbWrapper.insertFolderItem(folder, null, 0, String.valueOf(c));
        assertEquals("c b a", titles(folder));
        assertEquals("F", titles(null));

        // Resetting c's parent to null reports one changed row, and the folder keeps b and a in
        // their order.
        assertEquals(1, QuickDialDbWrapper.updateItemParent(c, null));
        assertEquals("b a", titles(folder));
        assertNull(QuickDialDbWrapper.queryQuickDialItemByRowId(c, "").parentId);
    }

    @Test
    public void aMissingRowChangesNothing() {
        ContentValues cv = new ContentValues();
        cv.put("title", "x");
        // No row 42 is created in this test, so each call reports zero rows, false or null rather
        // than throwing.
        assertEquals(0, QuickDialDbWrapper.updateQuickDial(cv, 42));
        assertFalse(QuickDialDbWrapper.changeFolderName("42", "x"));
        assertEquals(0, QuickDialDbWrapper.updateItemParent(42, null));
        assertNull(QuickDialDbWrapper.queryQuickDialItemByRowId(42, ""));
    }
}
