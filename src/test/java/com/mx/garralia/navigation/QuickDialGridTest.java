/*
 * Drives the quick dial grid end to end inside LibActivity's popup. open stores titled dials,
 * builds the activity and clicks the button that shows the popup; showPopup then keeps the drag
 * layer, its cell grid and the folder panel. Touches are built in the layer's own coordinates by
 * center and dispatched to the layer, so tap, pickUp and drag act like a finger; after each
 * gesture the main looper is advanced so posted work settles. Store writes are queued on
 * LocalIOWorker, so checks on stored order first wait for that worker.
 */
package com.mx.garralia.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.mx.core.LocalIOWorker;
import com.mx.garralia.LibActivity;
import com.mx.garralia.R;
import com.mx.garralia.navigation.QuickDialDbWrapper.QuickDialItemData;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The jobs of the quick dial grid, run in the popup of LibActivity's "hide" button. */
@RunWith(RobolectricTestRunner.class)
public class QuickDialGridTest {

    /**
     * All four are set by showPopup; a second call rebinds them to the newest activity's views.
     */
    private LibActivity mActivity;
    private MxQuickDialDragLayer mLayer;
    private DragCellLayout mCells;
    private MxQuickDialDragFolder mFolder;

    /** Starts LibActivity with these quick dials stored and shows its popup. */
    private void open(String... titles) {
        mActivity = Robolectric.buildActivity(LibActivity.class).setup().get();
        for (String title : titles) {
            QuickDialDbWrapper.addQuickDial(title, "http://" + title + ".example/");
        }
        // The dials are stored after the activity exists, and the update is announced before the
        // popup is shown so the grid reflects them.
        QuickDialDbWrapper.notifyQuickDialUpdated();
        showPopup();
    }

    private void showPopup() {
        ViewGroup row = (ViewGroup) ((ViewGroup) mActivity.findViewById(android.R.id.content))
                .getChildAt(0);
        // Child 1 of the activity's first content view is the button that shows the popup;
        // Robolectric records the popup, so its content view can be fetched next.
        row.getChildAt(1).performClick();
        idle();
        PopupWindow popup = shadowOf(mActivity.getApplication()).getLatestPopupWindow();
        mLayer = (MxQuickDialDragLayer) popup.getContentView();
        mCells = (DragCellLayout) mLayer.findViewById(R.id.cell_layout);
        mFolder = (MxQuickDialDragFolder) mLayer.findViewById(R.id.drag_folder);
    }

    private static void idle() {
        // Advances the looper clock by 600 ms, which the tests take as enough for a gesture's
        // posted steps to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static void waitWorker() throws InterruptedException {
        // Relies on the worker running jobs in the order appended: once this job counts down,
        // every write queued before it has run. The 5 second bound fails the test instead of
        // hanging.
        final CountDownLatch latch = new CountDownLatch(1);
        LocalIOWorker.getInstance().append(new Runnable() {
            public void run() {
                latch.countDown();
            }
        });
        assertTrue(latch.await(5, TimeUnit.SECONDS));
    }

    private MxQuickItemView item(ViewGroup cells, int i) {
        return (MxQuickItemView) cells.getChildAt(i);
    }

    /**
     * Reads each child's label in child order; every child must be an MxQuickItemView or the cast
     * fails.
     */
    private String titles(ViewGroup cells) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cells.getChildCount(); i++) {
            sb.append(item(cells, i).getText()).append(' ');
        }
        return sb.toString().trim();
    }

    private String stored(String parentId) {
        StringBuilder sb = new StringBuilder();
        for (QuickDialItemData info : QuickDialDbWrapper.queryQuickDialItems(parentId)) {
            sb.append(info.title).append(' ');
        }
        return sb.toString().trim();
    }

    /**
     * Converts a view's center into the layer's frame, since dispatchTouchEvent on the layer reads
     * x and y relative to it. For example, a view at window (100, 300) sized 80 by 80, with the
     * layer at (0, 200), gives (140, 140).
     */
    private int[] center(View view) {
        int[] at = new int[2];
        int[] layer = new int[2];
        view.getLocationInWindow(at);
        mLayer.getLocationInWindow(layer);
        return new int[] { at[0] - layer[0] + view.getWidth() / 2,
                at[1] - layer[1] + view.getHeight() / 2 };
    }

    private void touch(int action, int[] point) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, point[0], point[1], 0);
        mLayer.dispatchTouchEvent(event);
        event.recycle();
    }

    private void tap(View view) {
        tap(center(view));
    }

    /** A tap above the folder panel. */
    private void tapOutside() {
        // (2, 2) is by the layer's top-left corner, which the tests take to lie outside the folder
        // panel.
        tap(new int[] { 2, 2 });
    }

    private void tap(int[] point) {
        touch(MotionEvent.ACTION_DOWN, point);
        touch(MotionEvent.ACTION_UP, point);
        idle();
    }

    /** Long-presses view and drags it over the points given. */
    private void pickUp(View view, int[]... points) {
        // Holding the press past the long-press timeout, by advancing the looper clock rather than
        // sleeping, starts the drag. The moves follow with no up, so callers can assert while the
        // item is still held.
        touch(MotionEvent.ACTION_DOWN, center(view));
        shadowOf(Looper.getMainLooper()).idleFor(
                Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        for (int[] point : points) {
            touch(MotionEvent.ACTION_MOVE, point);
        }
    }

    /** Drags view over the points given and drops it on the last. */
    private void drag(View view, int[]... points) {
        pickUp(view, points);
        touch(MotionEvent.ACTION_UP, points[points.length - 1]);
        idle();
    }

    /** Waits until the folder icon drawn off the UI thread has come back. */
    private void waitFolderIcon() throws InterruptedException {
        // Sleeps real time, 20 rounds of 50 ms or about one second, because off-thread work does
        // not follow the looper clock. Each round drains the looper so posted results land, then
        // the worker is flushed for the store write.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            idle();
        }
        waitWorker();
    }

    @Test
    public void gridShowsTheStoredQuickDialsAfterARestart() {
        open("a", "b", "c", "d", "e");
        assertEquals("a b c d e", titles(mCells));
        assertNotNull(item(mCells, 0).getDrawable());
        // a new LibActivity builds its window before it opens the store
        mActivity = Robolectric.buildActivity(LibActivity.class).setup().get();
        // Rebinding the fields to the new activity makes the checks below read the grid loaded
        // from the store, not the first activity's grid.
        showPopup();
        assertEquals("a b c d e", titles(mCells));
        // the fifth item starts the second row
        assertEquals(item(mCells, 0).getLeft(), item(mCells, 4).getLeft());
        assertEquals(item(mCells, 0).getBottom(), item(mCells, 4).getTop());
    }

    @Test
    public void tapOpensTheUrlOrTheFolder() {
        open("a", "b", "c");
        tap(item(mCells, 1));
        Intent opened = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://b.example/", opened.getDataString());

        // Dropping a on b makes a folder and opens its panel; the tap on the panel's name view
        // lands inside it, so the panel stays visible.
        drag(item(mCells, 0), center(item(mCells, 1)));
        tap(mLayer.findViewById(R.id.folder_name));
        assertEquals(View.VISIBLE, mFolder.getVisibility());
        // a tap outside the panel closes it, a tap on the folder opens it on its children
        tapOutside();
        assertEquals(View.GONE, mFolder.getVisibility());
        tap(item(mCells, 0));
        assertEquals(View.VISIBLE, mFolder.getVisibility());
        // Inside the folder the item dropped on comes first, then the dragged one.
        assertEquals("b a", titles((ViewGroup) mLayer.findViewById(R.id.folder_layout)));
        // The earlier intent was already taken by getNextStartedActivity, so null shows that the
        // folder taps started nothing.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }

    @Test
    public void longPressEntersEditModeAndTheBadgeDeletes() throws Exception {
        open("a", "b", "c");
        // A long press dropped where it started changes no order but leaves delete badges showing
        // on the other items.
        drag(item(mCells, 0), center(item(mCells, 0)));
        assertEquals(100001, mLayer.getWorkspace().getUpdateState());
        View badge = item(mCells, 1).findViewById(R.id.delete_view);
        assertEquals(View.VISIBLE, badge.getVisibility());

        // Both the looper and the worker are flushed, since the test reads both the grid and the
        // stored rows.
        badge.performClick();
        idle();
        waitWorker();
        assertEquals("a c", titles(mCells));
        assertEquals("a c", stored(null));
        // c, now second, is stored at position 1, so positions are renumbered with no gap.
        assertEquals(1, QuickDialDbWrapper.queryQuickDialItems(null).get(1).position);
        // c closed the gap
        assertEquals(mCells.getChildAt(0).getRight(), mCells.getChildAt(1).getLeft());

        // Clicking the workspace itself leaves this state and hides the badges again.
        mLayer.getWorkspace().performClick();
        assertEquals(100000, mLayer.getWorkspace().getUpdateState());
        assertEquals(View.GONE, item(mCells, 0).findViewById(R.id.delete_view).getVisibility());
    }

    @Test
    public void dropOnAFreePlaceMovesTheItemThere() throws Exception {
        open("a", "b", "c", "d", "e");
        // Two cell widths right of e, the last item, is an empty cell in that row, so a is moved
        // after e.
        int[] end = center(item(mCells, 4));
        end[0] += 2 * item(mCells, 4).getWidth();
        drag(item(mCells, 0), end);
        waitWorker();
        assertEquals("b c d e a", titles(mCells));
        assertEquals("b c d e a", stored(null));
    }

    @Test
    public void dropOnAnItemMakesAFolderAndOnAFolderFillsIt() throws Exception {
        open("a", "b", "c", "d");
        MxQuickItemView b = item(mCells, 1);
        View bBackground = b.findViewById(R.id.folder_bg_view);
        // hovering shows b's drop background, moving away hides it
        pickUp(item(mCells, 0), center(b));
        assertEquals(View.VISIBLE, bBackground.getVisibility());
        // The pointer is still held from pickUp, so this move only changes the hover target and
        // hides b's background.
        touch(MotionEvent.ACTION_MOVE, center(item(mCells, 3)));
        assertEquals(View.GONE, bBackground.getVisibility());
        drag(item(mCells, 0), center(b));
        waitFolderIcon();

        // The new folder takes the first cell with the default title Folder, and c and d move up.
        assertEquals("Folder c d", titles(mCells));
        MxQuickItemView folder = item(mCells, 0);
        assertTrue(folder.IsFolder());
        QuickDialItemData stored = QuickDialDbWrapper.queryQuickDialItems(null).get(0);
        assertEquals("Folder", stored.title);
        assertTrue(stored.isFolder);
        assertNotNull(stored.icon);
        // Stored children list b before a, matching the panel's order.
        assertEquals("b a", stored(String.valueOf(stored.rowId)));
        assertEquals(View.VISIBLE, mFolder.getVisibility());
        // A new folder opens its panel with the name field focused.
        assertTrue(mFolder.getNameEdit().hasFocus());

        tapOutside();
        // Dropping c on the folder puts it ahead of b and a, as insertFolderItem does in the
        // store.
        drag(item(mCells, 1), center(folder));
        waitWorker();
        assertEquals("Folder d", titles(mCells));
        assertEquals("c b a", stored(String.valueOf(stored.rowId)));
    }

    @Test
    public void doneStoresTheFolderName() throws Exception {
        open("a", "b");
        drag(item(mCells, 0), center(item(mCells, 1)));
        EditText name = mFolder.getNameEdit();
        name.setText("News");
        // DONE stores the typed text as the folder title and updates the cell's label.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("News", item(mCells, 0).getText());
        assertEquals("News", stored(null));

        // An empty name is stored as the default Folder.
        name.setText("");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Folder", stored(null));
    }

    @Test
    public void dragOutOfTheFolderLeavesIt() throws Exception {
        open("a", "b", "c", "d");
        drag(item(mCells, 0), center(item(mCells, 1)));
        tapOutside();
        // After tapOutside the grid is Folder c d, so this drops c into the folder.
        drag(item(mCells, 1), center(item(mCells, 0)));
        tap(item(mCells, 0));
        ViewGroup folderCells = (ViewGroup) mLayer.findViewById(R.id.folder_layout);
        assertEquals("c b a", titles(folderCells));

        // out of the panel, then on a free cell of the grid
        int[] below = center(item(mCells, 0));
        // Three cell heights below the folder is off the panel, so the drag leaves the panel
        // before reaching the free cell right of d.
        below[1] += 3 * item(mCells, 0).getHeight();
        int[] free = center(item(mCells, 1));
        free[0] += 2 * item(mCells, 1).getWidth();
        drag(item(folderCells, 0), below, free);
        waitWorker();
        assertEquals(View.GONE, mFolder.getVisibility());
        assertEquals("Folder d c", titles(mCells));
        assertEquals("Folder d c", stored(null));

        // a folder left with one child gives way to it
        tap(item(mCells, 0));
        drag(item(folderCells, 0), below, free);
        waitWorker();
        assertEquals("a d c b", titles(mCells));
        assertEquals("a d c b", stored(null));
    }

    @Test
    public void aFolderIsNotTakenByAnItemButMovesToIt() throws Exception {
        open("a", "b", "c");
        drag(item(mCells, 0), center(item(mCells, 1)));
        waitFolderIcon();
        tapOutside();
        MxQuickItemView c = item(mCells, 1);
        pickUp(item(mCells, 0), center(c));
        // With a folder held over c, c shows no drop background: a folder is not put into an item,
        // and the drop instead moves it past c.
        assertEquals(View.GONE, c.findViewById(R.id.folder_bg_view).getVisibility());
        touch(MotionEvent.ACTION_UP, center(c));
        idle();
        waitWorker();
        assertEquals("c Folder", titles(mCells));
        assertEquals("c Folder", stored(null));
    }

    @Test
    public void aFolderLeftEmptyIsDeleted() throws Exception {
        open("a", "b", "c");
        drag(item(mCells, 0), center(item(mCells, 1)));
        waitFolderIcon();
        ViewGroup folderCells = (ViewGroup) mLayer.findViewById(R.id.folder_layout);
        // A long press in place shows the badges inside the panel. cell 0's badge is clicked twice
        // because the remaining child moves into cell 0 after the first delete.
        drag(item(folderCells, 0), center(item(folderCells, 0)));
        item(folderCells, 0).findViewById(R.id.delete_view).performClick();
        item(folderCells, 0).findViewById(R.id.delete_view).performClick();
        idle();
        assertEquals(0, folderCells.getChildCount());
        tapOutside();
        waitWorker();
        // Once the panel closes, the emptied folder is gone from both the grid and the store.
        assertEquals("c", titles(mCells));
        assertEquals("c", stored(null));
    }
}
