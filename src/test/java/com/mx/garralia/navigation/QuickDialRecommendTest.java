/*
 * Tests QuickDialAddActivity's recommend list against RecommendServer, which serves sites.json in
 * pages of ten with a nextpage flag and is reached by pointing the JVM's HTTP proxy properties at
 * its local port. setUp deletes the page cache files, found through the fragment's private
 * dataFileBase field, so no test starts from a cached page. Loading runs on LocalIOWorker and the
 * MxTaskManager pool while the list lives on the main looper. waitFor therefore polls in real time
 * while advancing the looper, and drainWorkers blocks until both have finished their earlier jobs.
 */
package com.mx.garralia.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mx.core.LocalIOWorker;
import com.mx.core.MxListView;
import com.mx.core.MxTaskManager;
import com.mx.garralia.LibActivity;
import com.mx.garralia.MxBrowserProperties;
import com.mx.garralia.R;
import com.mx.garralia.navigation.QuickDialDbWrapper.QuickDialItemData;
import com.mx.utils.FileUtils;
import com.mx.utils.StringUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/**
 * The h1200dp qualifier gives a tall screen, so more than five rows of page 1 are laid out at
 * once, which shown() requires.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class QuickDialRecommendTest {

	/**
	 * ADD and ADDED are drawable ids compared with the resource a row's mark background was
	 * created from; NEW and HOT are view ids of the two badges.
	 */
	private static final int ADD = R.drawable.icon_qd_rcmd_add_normal;
	private static final int ADDED = R.drawable.icon_qd_rcmd_added_normal;
	private static final int NEW = R.id.qd_rcmd_item_favicon_feature_new;
	private static final int HOT = R.id.qd_rcmd_item_favicon_feature_hot;

	/**
	 * Held as Object and reached only by reflection, since a named package cannot import a class
	 * from the default package.
	 */
	private Object server;
	private LibActivity lib;
	private String cache;

	@Before
	public void setUp() throws Exception {
		// A user's touches: no list selection pulls the list back on new data.
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		lib = Robolectric.buildActivity(LibActivity.class).setup().get();
		// Page N is cached at this prefix plus N.json; pages 1 to 4 are removed before each test.
		Field base = QuickDialRecommendFragment.class.getDeclaredField("dataFileBase");
		base.setAccessible(true);
		cache = (String) base.get(null);
		for (int page = 1; page <= 4; page++) new File(cache + page + ".json").delete();
		// The stand-in is in the default package.
		server = Class.forName("RecommendServer").getConstructor(File.class)
				.newInstance(new File("stubs/recommend"));
		startServer();
	}

	@After
	public void tearDown() throws Exception {
		// Clearing the proxy properties keeps later tests in this JVM from routing through a
		// closed port.
		stopServer();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void opensOnPageOneShownMarkedAndCachedThenFromCache() throws Exception {
		QuickDialDbWrapper.addQuickDial("Mail", "http://mail.example/");
		// Only Mail is stored, so row 2 showing ADDED while row 0 shows ADD ties the mark to the
		// stored URLs.
		MxListView list = open();
		waitFor(() -> shown(list));
		View news = row(list, 0), shop = row(list, 5);
		assertEquals("Example News", text(news, R.id.qd_rcmd_item_site_name));
		assertEquals("Headlines and breaking stories from around the world",
				text(news, R.id.qd_rcmd_item_description));
		assertEquals("News", text(news, R.id.qd_rcmd_item_category));
		assertTrue(news.findViewById(HOT).isShown());
		assertFalse(news.findViewById(NEW).isShown());
		assertTrue(shop.findViewById(NEW).isShown());
		assertFalse(shop.findViewById(HOT).isShown());
		assertEquals(ADD, mark(news));
		assertEquals(ADDED, mark(row(list, 2)));
		// The cache file holds the whole fetched page, not just the rows checked above.
		File page1 = new File(cache + "1.json");
		assertTrue(FileUtils.readFileToString(page1).contains("Recipe Box"));

		// The server's changed copy of a cached site replaces it in place.
		FileUtils.saveFile(FileUtils.readFileToString(page1).replace("Headlines", "Old"), page1);
		MxListView fresh = open();
		// Waits until the refetched page has rewritten the cache file.
		waitFor(() -> !FileUtils.readFileToString(page1).contains("Old"));
		shadowOf(Looper.getMainLooper()).idle();
		// Still ten rows: the refreshed site replaced its entry rather than being appended.
		assertEquals(10, fresh.getCount());
		assertTrue(((JSONObject) fresh.getItemAtPosition(0)).optString("description")
				.startsWith("Headlines"));

		stopServer();
		// With the server stopped, this third open can get page 1 only from the cache, and the
		// mark still comes from the store.
		MxListView again = open();
		waitFor(() -> shown(again));
		assertEquals(ADDED, mark(row(again, 2)));
	}

	@Test
	public void scrollingToTheEndAppendsPagesUntilNextpageIsFalse() throws Exception {
		MxListView list = open();
		waitFor(() -> list.getCount() == 10);
		// Each scroll to the last row loads one more page: 10, then 20, then 23, since page 3
		// holds the last three of sites.json's 23 sites and carries nextpage false.
		for (int count : new int[] { 20, 23 }) {
			list.smoothScrollToPosition(list.getCount() - 1);
			waitFor(() -> list.getCount() == count);
		}
		assertEquals("Tech Review", name(list, 10));
		assertEquals("Example Wiki", name(list, 22));

		// Past the loading pause, the end again asks for no page past the last.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		list.smoothScrollToPosition(22);
		waitFor(() -> list.getLastVisiblePosition() == 22);
		// After draining the workers there are still 23 rows, and no fourth page was fetched or
		// cached.
		drainWorkers();
		assertEquals(23, list.getCount());
		assertFalse(new File(cache + "4.json").exists());
	}

	@Test
	public void aReusedRowKeepsTheIconThatItAskedForLast() throws Exception {
		MxListView list = open();
		waitFor(() -> shown(list));
		String blue = "http://apps.example/icons/blue.png";
		// Deleting blue's file, named by the MD5 of its URL, leaves only the network for blue's
		// icon.
		new File(MxBrowserProperties.MX_QUICKDIAL_RECOMMEND_ICONS_DIR
				+ StringUtils.getMD5(blue.getBytes())).delete();
		CountDownLatch gate = new CountDownLatch(1);
		// Three jobs blocked on gate fill the network pool, so blue's download cannot start until
		// gate opens.
		for (int i = 0; i < 3; i++) {
			MxTaskManager.getInstance().execute(() -> {
				try {
					gate.await();
				} catch (InterruptedException e) {
					// the pool is let go then
				}
			});
		}
		View reused = list.getAdapter().getView(0, null, list); // blue, held on the network
		list.getAdapter().getView(2, reused, list); // red, from its local file
		// The local worker runs red's file load ahead of this job; idling the looper then delivers
		// the bitmap.
		CountDownLatch local = new CountDownLatch(1);
		LocalIOWorker.getInstance().append(local::countDown);
		assertTrue(local.await(10, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
		ImageView icon = (ImageView) reused.findViewById(R.id.qd_rcmd_item_favicon);
		int red = BitmapFactory.decodeFile("stubs/recommend/icons/red.png").getPixel(0, 0);
		// Pixels are compared because each decode yields a new Bitmap object.
		assertEquals(red, ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(0, 0));
		// Releasing the pool lets blue's late download finish, and the reused row must still show
		// red, the icon it asked for last.
		gate.countDown();
		drainWorkers();
		assertEquals(red, ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(0, 0));
	}

	@Test
	public void failureShowsTheTipAndATapRetriesPageOne() throws Exception {
		stopServer();
		MxListView list = open();
		// The list's parent page holds the tip and takes the retry click.
		View page = (View) list.getParent();
		TextView tip = (TextView) page.findViewById(R.id.quickdial_recommend_empty_view_txtview);
		String failure = lib.getString(R.string.qd_rcmd_loaded_failure_tip);
		waitFor(() -> failure.equals(tip.getText().toString()));
		assertTrue(tip.isShown());

		startServer();
		// A tap on the page asks for page 1 again, now that the server is back.
		page.performClick();
		waitFor(() -> list.getCount() == 10);
		assertEquals("Example News", name(list, 0));
		assertFalse(tip.isShown());
	}

	@Test
	public void tapOnASiteAddsItWithItsIconAndASecondTapRemovesIt() throws Exception {
		QuickDialDbWrapper.addQuickDial("Mine", "http://mine.example/");
		ViewGroup content = (ViewGroup) lib.findViewById(android.R.id.content);
		((ViewGroup) content.getChildAt(0)).getChildAt(1).performClick(); // "hide" shows the grid
		// Kept so the grid's cells can be checked after each tap on the add screen.
		DragWorkspace grid = (DragWorkspace) shadowOf(lib.getApplication())
				.getLatestPopupWindow().getContentView().findViewById(R.id.workspace);
		MxListView list = open();
		waitFor(() -> shown(list));
		View news = row(list, 0);

		list.performItemClick(news, 0, 0);
		// One tap adds the site: the mark turns ADDED, a toast confirms it, and the grid gains a
		// cell next to Mine.
		waitFor(() -> mark(news) == ADDED && grid.getCurrentCellLayout().getChildCount() == 2);
		assertEquals(lib.getString(R.string.qd_rcmd_toast_add), ShadowToast.getTextOfLatestToast());
		QuickDialItemData added = QuickDialDbWrapper.queryQuickDialItems(null).get(1);
		assertEquals("http://news.example/", added.url);
		assertNotNull(added.icon);

		// A second tap on the same row removes the dial by its URL and turns the mark back to ADD.
		list.performItemClick(news, 0, 0);
		waitFor(() -> mark(news) == ADD);
		assertEquals(lib.getString(R.string.qd_rcmd_toast_delete), ShadowToast.getTextOfLatestToast());
		assertFalse(QuickDialDbWrapper.isExistQuickDialItem("http://news.example/"));
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup cells = grid.getCurrentCellLayout();
		assertEquals(1, cells.getChildCount());
		assertEquals("Mine", ((MxQuickItemView) cells.getChildAt(0)).getText());
	}

	/** Starts the stand-in on a free port and points the app's fixed host at it. */
	private void startServer() throws Exception {
		// start(0) returns the port actually bound, which the proxy port property must carry.
		Object port = server.getClass().getMethod("start", int.class).invoke(server, 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	private void stopServer() throws Exception {
		server.getClass().getMethod("stop").invoke(server);
	}

	/** Waits out the local worker's jobs, then the network pool's (3 threads). */
	private static void drainWorkers() throws Exception {
		// Four parties: one hold job for each of the three pool threads, plus this thread. The
		// barrier trips only once all three threads are free, that is, once their earlier jobs
		// have ended. If one thread is still downloading, only two hold jobs wait until it
		// finishes. The hold jobs are queued from the local worker, so its earlier jobs are done
		// too.
		CyclicBarrier pool = new CyclicBarrier(4);
		Runnable hold = () -> {
			try {
				pool.await();
			} catch (Exception e) {
				// the test's own await fails then
			}
		};
		LocalIOWorker.getInstance().append(() -> {
			for (int i = 0; i < 3; i++) MxTaskManager.getInstance().execute(hold);
		});
		pool.await(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the add screen; its first page holds the empty view and the list. */
	private MxListView open() {
		Intent intent = new Intent(lib, QuickDialAddActivity.class);
		View tip = Robolectric.buildActivity(QuickDialAddActivity.class, intent).setup().get()
				.findViewById(R.id.quickdial_recommend_empty_view_txtview);
		// Climbs from the tip to its page and takes child 1, so the list must stay the page's
		// second child.
		return (MxListView) ((ViewGroup) tip.getParent().getParent()).getChildAt(1);
	}

	/** Runs the main looper, its clock too, until done holds. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Each round advances the looper clock by 20 ms, so delayed posts also run, and sleeps 20
		// ms of real time; the loop fails after 20 seconds.
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** Page 1 is listed, each row with its icon and mark. */
	private static boolean shown(MxListView list) {
		// Every laid-out row needs an icon and a nonzero mark.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (((ImageView) row.findViewById(R.id.qd_rcmd_item_favicon)).getDrawable() == null
					|| mark(row) == 0) {
				return false;
			}
		}
		// Page 1 has ten sites, and more than five rows must be laid out at once.
		return list.getCount() == 10 && list.getChildCount() > 5;
	}

	private static View row(MxListView list, int position) {
		// A child index is the position minus the first visible one, so the position must be on
		// screen or null comes back.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static String name(MxListView list, int position) {
		return ((JSONObject) list.getItemAtPosition(position)).optString("appname");
	}

	private static int mark(View row) {
		Drawable mark = row.findViewById(R.id.qd_rcmd_item_add).getBackground();
		// Gives 0 when no background is set yet, so shown treats that row as not ready.
		return mark == null ? 0 : shadowOf(mark).getCreatedFromResId();
	}
}
