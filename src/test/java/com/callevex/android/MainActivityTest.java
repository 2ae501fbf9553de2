/*
 * Drives MainActivity under Robolectric. Each test builds the activity and idles the main looper.
 * It then feeds the activity's WebView client, menus, drawer, intents and JavaScript bridge, and
 * checks the URL last loaded, the toolbar, dialogs, toasts and started intents. Launches within
 * one test share the default SharedPreferences, so FIRSTRUN, LAUNCHES and LAST_PROMPT, whether
 * written by one start or by the test itself, steer the next start. Helpers draw frames by hand
 * for the drawer and read the badge from a recording canvas.
 */
package com.callevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static final String HOME = "https://m.callevex.com";

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static MainActivity start(Intent intent) {
		// setup takes the activity through to visible. The one-second idle then runs work posted
		// to the main looper, so that work has finished before any check.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	/** A launch after the first, which stored FIRSTRUN=false. */
	private static MainActivity startLater() {
		// commit writes at once, so the activity already reads false on the first launch in the
		// test.
		prefs().edit().putBoolean("FIRSTRUN", false).commit();
		return start(null);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Runs the drawer's slide: Robolectric draws no frames, so the test draws them. */
	private static void settle(MainActivity activity) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		// Thirty frames of 20 ms give the slide 600 ms of looper time. Each step is followed by a
		// draw so the drawer's animation advances.
		for (int frame = 0; frame < 30; frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			activity.getWindow().getDecorView().draw(canvas);
		}
	}

	private static String loaded(MainActivity activity) {
		return shadowOf(activity.myWebView).getLastLoadedUrl();
	}

	private static WebViewClient client(MainActivity activity) {
		return shadowOf(activity.myWebView).getWebViewClient();
	}

	private static Toolbar toolbar(MainActivity activity) {
		return (Toolbar) activity.findViewById(R.id.toolbar_actionbar);
	}

	private static boolean drawerOpen(MainActivity activity) {
		return ((DrawerLayout) activity.findViewById(R.id.drawer)).isDrawerOpen(Gravity.START);
	}

	/** Opens the drawer with the toolbar's toggle button, as a user does. */
	private static void openDrawer(MainActivity activity) {
		Toolbar toolbar = toolbar(activity);
		ArrayList<View> toggle = new ArrayList<View>();
		// The navigation button carries the toggle's content description, which is how the test
		// finds it without an id.
		toolbar.findViewsWithText(toggle, toolbar.getNavigationContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		toggle.get(0).performClick();
		settle(activity);
		assertTrue(drawerOpen(activity));
	}

	@Test
	public void firstRunLoadsTheAccountsEmailElseHomeAndLaterRunsHome() {
		MainActivity activity = start(null);
		// With no account, the first launch loads HOME and the header shows Guest.
		assertEquals(HOME, loaded(activity));
		assertEquals("Guest", ((TextView) activity.findViewById(R.id.txtUserEmail)).getText().toString());
		shadowOf(AccountManager.get(activity)).addAccount(new Account("ann@example.com", "com.google"));
		// The launch without an account still leaves this one treated as a first run, so it adds
		// the account's e-mail as the e parameter. The third launch then gets plain HOME.
		activity = start(null);
		assertEquals(HOME + "/?e=ann@example.com", loaded(activity));
		assertEquals("ann@example.com", ((TextView) activity.findViewById(R.id.txtUserEmail)).getText().toString());
		assertEquals(HOME, loaded(start(null)));
	}

	@Test
	public void viewIntentOpensCallevexLinksOnly() {
		prefs().edit().putBoolean("FIRSTRUN", false).commit();
		String link = "https://www.callevex.com/deal.aspx?id=7";
		assertEquals(link, loaded(start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)))));
		// A link whose host only ends with the site name, without the dot before it, still falls
		// back to HOME.
		assertEquals(HOME, loaded(start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://notcallevex.com/x")))));
	}

	@Test
	public void callevexLinksStayInTheViewOthersAndGo2storeGoOut() {
		MainActivity activity = startLater();
		// true means the client took the load over and loaded the site page in the same WebView.
		assertTrue(client(activity).shouldOverrideUrlLoading(activity.myWebView, HOME + "/coupons.aspx"));
		assertEquals(HOME + "/coupons.aspx", loaded(activity));
		// An outside host and the site's go2store page must both leave the app as ACTION_VIEW
		// intents, and the WebView must stay on coupons.
		for (String out : new String[] { "http://shop.example.com/", HOME + "/go2store.aspx?id=1" }) {
			client(activity).shouldOverrideUrlLoading(activity.myWebView, out);
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, started.getAction());
			assertEquals(out, started.getDataString());
		}
		assertEquals(HOME + "/coupons.aspx", loaded(activity));
	}

	@Test
	public void pageLoadShowsLoadingThenTitleUpToBarAndGo2storeGoesBack() {
		MainActivity activity = startLater();
		WebView view = activity.myWebView;
		client(activity).onPageStarted(view, HOME + "/deal.aspx", null);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The expected title is the loaded string up to the '|', so the toolbar title is cut at
		// the first '|'.
		view.loadUrl(HOME + "/deal.aspx?t=Deal|CalleVex");
		client(activity).onPageFinished(view, view.getUrl());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(HOME + "/deal.aspx?t=Deal", toolbar(activity).getTitle().toString());
		// This page is off the site and has no '|' in its title, so the toolbar shows the app's
		// fixed title.
		view.loadUrl("http://example.com/some/long/page.html");
		client(activity).onPageFinished(view, view.getUrl());
		assertEquals("CalleVex", toolbar(activity).getTitle().toString());

		// History ends on go2store. Finishing that page must step back to the deal page rather
		// than stay on it.
		shadowOf(view).pushEntryToHistory(HOME + "/deal.aspx");
		shadowOf(view).pushEntryToHistory(HOME + "/go2store.aspx?id=1");
		client(activity).onPageFinished(view, view.getUrl());
		assertEquals(HOME + "/deal.aspx", view.getUrl());
	}

	@Test
	public void loadErrorShowsBlankAndAnErrorDialogWhoseRetryLoadsTheFailingPage() {
		MainActivity activity = startLater();
		String failing = HOME + "/coupons.aspx";
		client(activity).onReceivedError(activity.myWebView, WebViewClient.ERROR_HOST_LOOKUP, "offline", failing);
		// A failed load swaps in about:blank. The Error dialog's positive button then retries the
		// URL that failed.
		assertEquals("about:blank", loaded(activity));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(failing, loaded(activity));

		// An unsupported scheme is not shown as an error; the URL goes out as an intent instead.
		client(activity).onReceivedError(activity.myWebView, WebViewClient.ERROR_UNSUPPORTED_SCHEME, "", "mailto:a@b.c");
		assertEquals("mailto:a@b.c", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void drawerToggleOpensItAndItsEntriesLoadTheirPagesInOrder() {
		MainActivity activity = startLater();
		String[] pages = { HOME, HOME + "/coupons.aspx", HOME + "/dashboard/", HOME + "/compare.aspx",
				HOME + "/browse.aspx", HOME + "/refer.aspx", HOME + "/about.aspx", HOME + "/rating.aspx" };
		ListView entries = (ListView) activity.findViewById(R.id.drawerList);
		assertEquals(pages.length, entries.getCount());
		// Walking backwards ends at position 0, which is HOME, after another page has loaded. So
		// that last check cannot pass just because of the launch page.
		for (int position = pages.length - 1; position >= 0; position--) {
			openDrawer(activity);
			// The position is also passed as the id, but the drawer's listener uses only the
			// position.
			entries.performItemClick(null, position, position);
			settle(activity);
			assertEquals(pages[position], loaded(activity));
			assertFalse(drawerOpen(activity));
		}
	}

	@Test
	public void backClosesTheDrawerThenGoesBackInHistoryThenLeaves() {
		MainActivity activity = startLater();
		openDrawer(activity);
		// The first back only closes the drawer and does not touch the WebView history.
		activity.onBackPressed();
		settle(activity);
		assertFalse(drawerOpen(activity));
		assertEquals(0, shadowOf(activity.myWebView).getGoBackInvocations());

		shadowOf(activity.myWebView).setCanGoBack(true);
		// With history available, back both goes back and shows the warning toast. The next back
		// then finishes the activity.
		activity.onBackPressed();
		assertEquals("Click BACK twice to exit!", ShadowToast.getTextOfLatestToast());
		assertEquals(1, shadowOf(activity.myWebView).getGoBackInvocations());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void optionsMenuLoadsItsPagesAndIsHiddenWhileTheDrawerIsOpen() {
		MainActivity activity = startLater();
		Menu menu = toolbar(activity).getMenu();
		menu.performIdentifierAction(R.id.action_settings, 0);
		assertEquals(HOME, loaded(activity));
		int[] items = { R.id.action_notifications, R.id.about, R.id.rate };
		String[] pages = { HOME + "/dashboard/", HOME + "/about.aspx", HOME + "/rating.aspx" };
		for (int i = 0; i < items.length; i++) {
			menu.performIdentifierAction(items[i], 0);
			assertEquals(pages[i], loaded(activity));
		}
		shadowOf(activity.myWebView).pushEntryToHistory(HOME + "/compare.aspx");
		// Refresh reloads the WebView's current entry, here the pushed compare page.
		menu.performIdentifierAction(R.id.refresh, 0);
		assertEquals(HOME + "/compare.aspx", loaded(activity));

		openDrawer(activity);
		// The drawer toggle invalidates the menu, and while the drawer is open the menu is built
		// with no items.
		assertEquals(0, toolbar(activity).getMenu().size());
	}

	@Test
	public void searchLoadsTheEncodedQueryAtStartAndWhenRunning() {
		prefs().edit().putBoolean("FIRSTRUN", false).commit();
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "usb cable & more");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, search).setup();
		assertEquals("Searching for usb cable & more", ShadowToast.getTextOfLatestToast());
		// Spaces become %20 and & becomes %26, so the query cannot end the q parameter early.
		assertEquals(HOME + "/search.aspx?q=usb%20cable%20%26%20more", loaded(controller.get()));
		// newIntent on the running activity must take the same search path as a launch.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "tv"));
		assertEquals(HOME + "/search.aspx?q=tv", loaded(controller.get()));
	}

	/** The text that the notifications icon's badge layer draws, "" for none. */
	private static String badge(MainActivity activity) {
		idle();
		LayerDrawable icon = (LayerDrawable) toolbar(activity).getMenu().findItem(R.id.action_notifications).getIcon();
		Drawable badge = icon.findDrawableByLayerId(R.id.ic_badge);
		// BadgeDrawable sizes itself from its bounds, so they are set before the draw; 48 gives a
		// radius of 12.
		badge.setBounds(0, 0, 48, 48);
		Canvas canvas = new Canvas(Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888));
		badge.draw(canvas);
		ShadowCanvas drawn = shadowOf(canvas);
		// A count of 0 returns before drawText, so the recording holds no text and the helper
		// returns "".
		return drawn.getTextHistoryCount() == 0 ? "" : drawn.getDrawnTextEvent(0).text;
	}

	@Test
	public void pageBridgeShowsToastsAndSetsTheNotificationsBadge() {
		MainActivity activity = startLater();
		WebAppInterface bridge = (WebAppInterface) shadowOf(activity.myWebView).getJavascriptInterface("AndroidApp");
		bridge.ToastMessage("Price dropped");
		assertEquals("Price dropped", ShadowToast.getTextOfLatestToast());
		bridge.BadgeCount(3);
		assertEquals("3", badge(activity));
		bridge.BadgeCount(0);
		assertEquals("", badge(activity));
	}

	@Test
	public void ratingPromptWaitsForItsLaunchesAndADayAndNeverStopsIt() {
		// 25 hours back, so more than a day has passed since the last prompt.
		long dayAgo = System.currentTimeMillis() - 25 * 60 * 60 * 1000L;
		prefs().edit().putBoolean("FIRSTRUN", false).putInt("LAUNCHES", 2)
				.putLong("LAST_PROMPT", System.currentTimeMillis()).commit();
		start(null);
		// A LAST_PROMPT of just now holds the prompt back.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		prefs().edit().putInt("LAUNCHES", 1).putLong("LAST_PROMPT", dayAgo).commit();
		start(null);
		// With LAUNCHES at 1 and a day passed, this launch still shows no prompt, but the next one
		// does. So one more launch must be counted first.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		start(null);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rate CalleVex", shadowOf(prompt).getTitle().toString());
		// The negative button stops prompting. After it, even LAUNCHES at 5 and an old LAST_PROMPT
		// bring no new dialog, so the latest dialog stays the same object.
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		prefs().edit().putInt("LAUNCHES", 5).putLong("LAST_PROMPT", dayAgo).commit();
		start(null);
		assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
	}
}
