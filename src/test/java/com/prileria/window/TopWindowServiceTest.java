/*
 * Robolectric tests that start TopWindowService, find its floating window through the shadow
 * window manager, and drive it by touch events, button clicks and clipboard writes. Most tests
 * start the service through start() and then write clips through copy(), which moves both the real
 * clock and the looper clock forward first so that the service's clipboard listener takes each
 * write. assertMerged then checks three things: the clipboard text, the latest toast and the
 * counter view in the newest window.
 */
package com.prileria.window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class TopWindowServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private Intent intent(int operation) {
		return new Intent(app, TopWindowService.class).putExtra(TopWindowService.OPERATION, operation);
	}

	/** Starts the service as Android does; a null intent is how a sticky service is restarted. */
	private ServiceController<TopWindowService> start(Intent intent) {
		ServiceController<TopWindowService> controller = Robolectric.buildService(TopWindowService.class, intent).create();
		// buildService(...).create() does not deliver a start command, so onStartCommand is called
		// by hand with start id 1; this also lets a null intent reach the service.
		controller.get().onStartCommand(intent, 0, 1);
		return controller;
	}

	private List<View> windows() {
		ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		return wm.getViews();
	}

	private View newestWindow() {
		List<View> windows = windows();
		// The last view the shadow window manager holds is taken as the window the service added
		// most recently.
		return windows.get(windows.size() - 1);
	}

	/** The layout params that the window manager holds for the window. */
	private static WindowManager.LayoutParams params(View window) {
		// These are the params as last applied to the window, so they reflect any later layout
		// update the service makes.
		return window.getViewRootImpl().mWindowAttributes;
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private ClipboardManager clipboard() {
		return (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
	}

	/** Copies as a user does: past the listener's 0.5 s on real time, and at a later clock time. */
	private void copy(ClipData clip) throws InterruptedException {
		Thread.sleep(600);
		idle(1000);
		clipboard().setPrimaryClip(clip);
	}

	private static ClipData plain(String text) {
		return ClipData.newPlainText("label", text);
	}

	private void copy(String text) throws InterruptedException {
		copy(plain(text));
	}

	private String clipText() {
		return clipboard().getPrimaryClip().getItemAt(0).getText().toString();
	}

	private String counter() {
		return ((TextView) newestWindow().findViewById(R.id.textview_float_i)).getText().toString();
	}

	private void assertMerged(String text, String toast, String counter) {
		assertEquals(text, clipText());
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertEquals(counter, counter());
	}

	@Test
	public void showAttachesTheWindowWithItsViewsAndThePollKeepsIt() {
		// The three starts are a sticky restart, an intent with no operation extra, and an
		// explicit SHOW; each one is expected to show the same window.
		for (Intent intent : new Intent[] {null, new Intent(app, TopWindowService.class), intent(TopWindowService.OPERATION_SHOW)}) {
			start(intent);
			View window = newestWindow();
			assertEquals(60f, params(window).alpha, 0f);
			// Running three seconds of scheduled main-looper tasks checks that the repeated task
			// leaves the window attached.
			idle(3000);
			assertTrue(windows().contains(window));
			for (int id : new int[] {R.id.button_float_t, R.id.button_float_p, R.id.textview_float_i}) {
				assertTrue(window.findViewById(id).getGlobalVisibleRect(new Rect()));
			}
			assertEquals("0", counter());
		}
	}

	@Test
	public void hideSetsAlphaAndLeavesTheWindowAttached() {
		ServiceController<TopWindowService> controller = start(intent(TopWindowService.OPERATION_SHOW));
		View window = newestWindow();
		// Start id 2 delivers the HIDE intent to the same service instance that showed the window.
		controller.withIntent(intent(TopWindowService.OPERATION_HIDE)).startCommand(0, 2);
		idle(3000);
		assertEquals(250f, params(window).alpha, 0f);
		assertTrue(windows().contains(window));
	}

	@Test
	public void destroyEndsThePoll() {
		start(intent(TopWindowService.OPERATION_SHOW)).destroy();
		idle(3000);
		// The shadow looper reports Duration.ZERO when nothing is scheduled, so this passes only
		// if destroy left no pending task.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void dragOnTheFreePartMovesTheWindowFromWhereItStood() {
		start(intent(TopWindowService.OPERATION_SHOW));
		idle(100);
		View window = newestWindow();
		// (140,140) is expected to lie outside the buttons. Moving to (150,160) gives x=10 and
		// y=20, which are offsets from the down point.
		window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 140, 140, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 150, 160, 0));
		assertEquals(10, params(window).x);
		assertEquals(20, params(window).y);
		// Moving to (170,130) gives 30 and -10, not 20 and -30, so each move is measured from the
		// down point and not from the previous move.
		window.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 170, 130, 0));
		assertEquals(30, params(window).x);
		assertEquals(-10, params(window).y);
	}

	@Test
	public void copiesMergeIntoOneText() throws Exception {
		start(intent(TopWindowService.OPERATION_SHOW));
		copy("hello wor");
		assertMerged("hello wor", "喜+1", "+1");
		// "hello wor" and "world peace" overlap on "wor", so the two are joined into one text. In
		// the next step "o w" already lies inside the merged text and is skipped.
		copy("world peace");
		assertMerged("hello world peace", "喜+1", "+2");
		copy("o w");
		assertMerged("hello world peace", "skip", "+2");
		copy("say hello world peace");
		assertMerged("say hello world peace", "喜+1", "+3");
		// "abc" has no overlap with the text, so it is expected to be appended after " \n".
		copy("abc");
		assertMerged("say hello world peace \nabc", "喜+1", "+4");
	}

	@Test
	public void htmlClipsMergeAsHtmlAndAPlainOneAfterThemIsSkipped() throws Exception {
		start(intent(TopWindowService.OPERATION_SHOW));
		copy(ClipData.newHtmlText("web", "hello wor", "<b>hello wor"));
		// The HTML parts overlap on "wor", giving "<b>hello wor</b> peace" as HTML and "hello wor
		// peace" as plain text.
		copy(ClipData.newHtmlText("web", "wor peace", "wor</b> peace"));
		ClipData merged = clipboard().getPrimaryClip();
		assertEquals("<b>hello wor</b> peace", merged.getItemAt(0).getHtmlText());
		assertEquals("hello wor peace", merged.getItemAt(0).getText().toString());
		assertTrue(merged.getDescription().hasMimeType("text/html"));
		copy("peace");
		// After the skip, the clipboard still holds the plain "peace" that was copied, and the
		// counter stays at +2.
		assertMerged("peace", "skip", "+2");
	}

	@Test
	public void aCopyWithinHalfASecondOfAnAcceptedOneIsIgnored() throws Exception {
		start(intent(TopWindowService.OPERATION_SHOW));
		copy("hello");
		// This write comes with no sleep or idle, so it lands within half a second and no second
		// toast appears.
		clipboard().setPrimaryClip(plain("hello world"));
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("+1", counter());
	}

	@Test
	public void buttonPMergesTheCurrentClip() throws Exception {
		// The clip is written before the service starts, so the listener never sees it and only P
		// can merge it. A merge through P shows the counter without "+".
		clipboard().setPrimaryClip(plain("hello wor"));
		start(intent(TopWindowService.OPERATION_SHOW));
		View p = newestWindow().findViewById(R.id.button_float_p);
		p.performClick();
		assertMerged("hello wor", "喜+1", "1");
		copy("hello wor");
		// Within 0.5 s of the copy the listener took, so only P merges it.
		clipboard().setPrimaryClip(plain("world peace"));
		p.performClick();
		assertMerged("hello world peace", "喜+1", "2");
	}

	@Test
	public void buttonTCleansTheCacheSoTheNextCopyIsANewBase() throws Exception {
		start(intent(TopWindowService.OPERATION_SHOW));
		copy("hello wor");
		newestWindow().findViewById(R.id.button_float_t).performClick();
		assertMerged("hello wor", "Cache Cleaned.", "0");
		copy("world peace");
		assertMerged("world peace", "喜+1", "+1");
	}

	@Test
	public void anEmptyCopyIsSkipped() throws Exception {
		start(intent(TopWindowService.OPERATION_SHOW));
		copy("hello");
		copy("");
		// The empty text stays on the clipboard, and the counter keeps the value from the earlier
		// copy.
		assertMerged("", "skip", "+1");
	}

	@Test
	public void aCachedClipWithNoTextGivesWayToTheNextCopy() throws Exception {
		start(intent(TopWindowService.OPERATION_SHOW));
		copy(ClipData.newRawUri("file", Uri.parse("content://files/1")));
		copy(ClipData.newRawUri("file", Uri.parse("content://files/2")));
		copy("hello wor");
		// Neither URI clip has text. After "hello wor" the clipboard holds it, the latest toast is
		// "skip", and the next copy merges with it.
		assertMerged("hello wor", "skip", "+1");
		copy("world peace");
		assertMerged("hello world peace", "喜+1", "+2");
	}
}
