package com.prileria.window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class TopWindowServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private Intent intent(int operation) {
		return new Intent(app, TopWindowService.class).putExtra(TopWindowService.OPERATION, operation);
	}

	private ServiceController<TopWindowService> start(Intent intent) {
		return Robolectric.buildService(TopWindowService.class, intent).create().startCommand(0, 1);
	}

	private List<View> windows() {
		ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		return wm.getViews();
	}

	private View newestWindow() {
		List<View> windows = windows();
		return windows.get(windows.size() - 1);
	}

	/** The layout params that the window manager holds for the window. */
	private static WindowManager.LayoutParams params(View window) {
		return window.getViewRootImpl().mWindowAttributes;
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void showAttachesTheWindowWithItsViewsAndThePollKeepsIt() {
		for (Intent intent : new Intent[] {new Intent(app, TopWindowService.class), intent(TopWindowService.OPERATION_SHOW)}) {
			start(intent);
			View window = newestWindow();
			assertEquals(60f, params(window).alpha, 0f);
			idle(3000);
			assertTrue(windows().contains(window));
			for (int id : new int[] {R.id.button_float_t, R.id.button_float_p, R.id.textview_float_i}) {
				assertTrue(window.findViewById(id).getGlobalVisibleRect(new Rect()));
			}
			assertEquals("0", ((android.widget.TextView) window.findViewById(R.id.textview_float_i)).getText().toString());
		}
	}

	@Test
	public void hideSetsAlphaAndLeavesTheWindowAttached() {
		ServiceController<TopWindowService> controller = start(intent(TopWindowService.OPERATION_SHOW));
		View window = newestWindow();
		controller.withIntent(intent(TopWindowService.OPERATION_HIDE)).startCommand(0, 2);
		idle(3000);
		assertEquals(250f, params(window).alpha, 0f);
		assertTrue(windows().contains(window));
	}

	@Test
	public void dragOnTheFreePartMovesTheWindowFromWhereItStood() {
		start(intent(TopWindowService.OPERATION_SHOW));
		idle(100);
		View window = newestWindow();
		window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 140, 140, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 150, 160, 0));
		assertEquals(10, params(window).x);
		assertEquals(20, params(window).y);
		window.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 170, 130, 0));
		assertEquals(30, params(window).x);
		assertEquals(-10, params(window).y);
	}
}
