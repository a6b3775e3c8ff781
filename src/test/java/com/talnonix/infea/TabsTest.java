/*
 * Robolectric tests of MainActivity's tab bar and its four WebView pages. Each setUp resets the
 * static tab state in C, writes tabs.properties with known titles and URLs into the Backend rule's
 * data folder, launches the activity and asserts through Backend.waitFor that the account id, the
 * fourth tab's icon and the fourth page's URL have arrived. Tests then act through tab clicks,
 * broadcasts, key events, activity results or a page's "Android" JavaScript bridge, run the main
 * looper with idle(), and check tint, selection, pager item, badges and the last URL each WebView
 * was asked to load.
 */
package com.talnonix.infea;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.talnonix.c.C;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {
    /**
     * The rule's data folder is where setUp writes tabs.properties before the activity starts.
     */
    @Rule
    public Backend backend = new Backend();
    /**
     * Expected tab texts; TITLES[i] is written under the key Tab(i+1)Text.
     */
    private static final String[] TITLES = {"Events", "Feed", "Wish list", "Profile"};
    /**
     * Static, but refilled by every setUp before it is read.
     */
    private static final String[] URLS = new String[4];
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "tabs-device");
        // Placeholder titles and an empty icon array, so the checks on titles and icons pass only
        // once the app has filled them in.
        C.tabs = new String[]{"...", "...", "...", "..."};
        C.tab_icons = new Drawable[4];
        C.StartupUrl = "none";
        C.tabs_loaded = new boolean[5];
        // URLs that differ from the app's defaults, so that a tab shows one only when the receiver loaded it
        StringBuilder tabs = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            URLS[i] = "http://dev.site-one.example/m/tab" + i + "/";
            tabs.append("Tab").append(i + 1).append("Text=").append(TITLES[i]).append('\n')
                    .append("Tab").append(i + 1).append("Url=").append(URLS[i]).append('\n');
        }
        // Must be written before buildActivity, since the condition below expects these URLs in
        // the pages.
        Files.write(new File(backend.data, "tabs.properties").toPath(), tabs.toString().getBytes("UTF-8"));
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        main = controller.get();
        // Only the fourth tab is checked for an icon and a URL.
        assertTrue(Backend.waitFor(() -> main.idAccount != null && main.tabLayout.getTabAt(3).getIcon() != null
                && URLS[3].equals(url(3))));
        // Runs what the startup posted to the main looper before a test begins.
        idle();
    }

    private void idle() {
        // Robolectric's main looper is paused, so broadcasts, clicks and bridge calls show their
        // effects only after this runs the tasks due within the next second.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private TabFragment page(int i) {
        // Array order matches tab positions 0 to 3.
        return new TabFragment[]{main.p0fragment, main.p1fragment, main.p2fragment, main.p3fragment}[i];
    }

    private String url(int i) {
        // ShadowWebView records the last URL handed to loadUrl, not a page that actually rendered.
        return shadowOf(page(i).browser).getLastLoadedUrl();
    }

    private WebAppInterface bridge(int i) {
        // The object the app registered under the name "Android", so a test calls the bridge as a
        // page's script would.
        return (WebAppInterface) shadowOf(page(i).browser).getJavascriptInterface("Android");
    }

    private TextView tabText(int i) {
        return main.tabLayout.getTabAt(i).getCustomView().findViewById(android.R.id.text1);
    }

    /**
     * The selected tab's icon must carry a white SRC_IN filter and every other a 0xFF444444 one;
     * tab layout and view pager must agree on the position.
     */
    private void assertTint(int selected) {
        for (int i = 0; i < 4; i++) {
            int color = i == selected ? 0xFFFFFFFF : 0xFF444444;
            assertEquals("tab " + i, new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN),
                    main.tabLayout.getTabAt(i).getIcon().getColorFilter());
        }
        assertEquals(selected, main.tabLayout.getSelectedTabPosition());
        assertEquals(selected, main.viewPager.getCurrentItem());
    }

    @Test
    public void loginAnswerShowsFourTabsWithTitlesIconsAndPages() {
        // the answer of a later login (the code sends LoadMainBrowser after each) over pages moved elsewhere
        main.tabLayout.getTabAt(2).view.performClick();
        for (int i = 0; i < 4; i++) {
            page(i).browser.loadUrl("about:blank");
        }
        main.sendBroadcast(new Intent("LoadMainBrowser"));
        idle();
        assertEquals(4, main.tabLayout.getTabCount());
        for (int i = 0; i < 4; i++) {
            TabLayout.Tab tab = main.tabLayout.getTabAt(i);
            assertEquals(TITLES[i], tabText(i).getText().toString());
            assertSame(C.tab_icons[i], ((ImageView) tab.getCustomView().findViewById(android.R.id.icon)).getDrawable());
            assertEquals(URLS[i], url(i));
            assertEquals(View.VISIBLE, page(i).browser.getVisibility());
        }
        assertTint(0);
        assertEquals(View.VISIBLE, main.tabLayout.getVisibility());
    }

    @Test
    public void selectingATabTintsItAndReloadsItOnlyWhenFlagged() {
        // Pages 1 and 2 get other URLs, so a reload to URLS[i] shows up.
        page(1).browser.loadUrl("http://dev.site-one.example/m/other1");
        page(2).browser.loadUrl("http://dev.site-one.example/m/other2");
        // Tab numbers here are one-based: 3 flags position 2, which reloads on its next selection
        // while unflagged position 1 keeps other1.
        assertEquals(0, bridge(0).reload_tabNo(3));
        main.tabLayout.getTabAt(2).view.performClick();
        idle();
        assertTint(2);
        assertEquals(URLS[2], url(2));
        // The flag is cleared once used, so selecting the tab again does not reload it.
        assertFalse(page(2).reload);
        main.tabLayout.getTabAt(1).view.performClick();
        idle();
        assertTint(1);
        assertEquals("http://dev.site-one.example/m/other1", url(1));
    }

    @Test
    public void badgeCountShowsOverTheTabAndHidesForZero() {
        // One-based again: tab 2 is tab_badges[1].
        bridge(0).set_badge(2, 5);
        idle();
        TextView badge = main.tab_badges[1];
        View tabView = main.tabLayout.getTabAt(1).getCustomView();
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("5", badge.getText().toString());
        // The badge must sit beside the tab's custom view in one parent, so it is drawn over it.
        assertSame(tabView.getParent(), badge.getParent());
        assertTrue(badge.isAttachedToWindow());
        // A count of 0 hides the badge instead of showing "0".
        bridge(0).set_badge(2, 0);
        idle();
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void tabTextOpenTabAndReloadNow() {
        // The percent-encoded first argument must appear decoded as UTF-8 in the text of the
        // fourth tab.
        bridge(3).reload_login("%D0%98%D0%B2%D0%B0%D0%BD%20%D0%9F%D0%B5%D1%82%D1%80%D0%BE%D0%B2", "", "");
        idle();
        assertEquals("Иван Петров", tabText(3).getText().toString());

        // Unlike reload_tabNo and set_badge, this position is zero-based (2 selects position 2),
        // and the URL is percent-decoded before loading.
        bridge(0).open_tab_with_url(2, "http%3A%2F%2Fdev.site-one.example%2Fm%2FItem%3Fid%3D7");
        idle();
        assertTint(2);
        assertEquals("http://dev.site-one.example/m/Item?id=7", url(2));

        // Also zero-based: 3 selects the last tab, whose page keeps the URL loaded at startup.
        bridge(2).open_tab_no(3);
        idle();
        assertTint(3);
        assertEquals(URLS[3], url(3));

        // One-based: 3 reloads position 2 at once, replacing Item?id=7 with URLS[2], and leaves
        // position 3 selected.
        bridge(3).reloadnow_tabNo(3);
        idle();
        assertEquals(URLS[2], url(2));
        assertTint(3);
    }

    @Test
    public void backKeyGoesBackInTheCurrentTabThenFinishes() {
        main.tabLayout.getTabAt(1).view.performClick();
        idle();
        WebView web = page(1).browser;
        // Two history entries let the first back press go back and the second find nothing left.
        shadowOf(web).pushEntryToHistory(URLS[1]);
        shadowOf(web).pushEntryToHistory(URLS[1] + "detail/3");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back is consumed and goes back only in the selected tab's page, not in page 0.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(0, shadowOf(page(0).browser).getGoBackInvocations());
        assertFalse(main.isFinishing());
        assertEquals(URLS[1], web.getUrl());
        // With no history left, back finishes the activity.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(main.isFinishing());
    }

    @Test
    public void newEventDialogReviewLoadsEventListIntoFirstTab() {
        // Tab 2 is selected first, so the check on url(0) shows the review always loads into the
        // first tab.
        main.tabLayout.getTabAt(2).view.performClick();
        idle();
        main.sendBroadcast(new Intent("NewEventReceived").putExtra("newEventTitle", "Нов концерт"));
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Нов концерт", shadowOf(dialog).getMessage().toString());
        assertEquals("Преглед", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // The list URL is the first tab's URL plus the account id and "?rd=0", e.g. ".../m/tab0/"
        // + idAccount + "?rd=0".
        assertEquals(URLS[0] + main.idAccount + "?rd=0", url(0));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void spinnerBroadcastShowsAndHidesTheSpinner() {
        View spinner = main.findViewById(R.id.spinner);
        // SpinnerOnOff 1 shows the spinner and 0 hides it with GONE.
        main.sendBroadcast(new Intent("MainSpinner").putExtra("SpinnerOnOff", 1));
        idle();
        assertEquals(View.VISIBLE, spinner.getVisibility());
        main.sendBroadcast(new Intent("MainSpinner").putExtra("SpinnerOnOff", 0));
        idle();
        assertEquals(View.GONE, spinner.getVisibility());
    }

    @Test
    public void filePickedForAPageReachesItsCallback() {
        WebView web = page(1).browser;
        // Room for two results only, so a third delivery throws and fails the test.
        Uri[][] got = new Uri[2][];
        int[] calls = new int[1];
        ValueCallback<Uri[]> callback = value -> {
            got[calls[0]++] = value;
        };
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, null));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The chooser is started with request code 4, which onActivityResult must be given back.
        assertEquals(4, started.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/12");
        main.onActivityResult(4, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, got[0]);

        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, null));
        assertEquals(4, shadowOf(main).getNextStartedActivityForResult().requestCode);
        // A cancel must still answer the callback, with null.
        main.onActivityResult(4, Activity.RESULT_CANCELED, null);
        assertEquals(2, calls[0]);
        assertNull(got[1]);
        // With no chooser pending, a late result reaches no callback.
        main.onActivityResult(4, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(2, calls[0]);
    }

    @Test
    public void tabJobsKeepWorkingWhileStoppedAndAfterComingBack() throws Exception {
        // Pause and stop as when another screen comes to the front.
        controller.pause().stop();
        // the in-app browser or a picker is in front; a page still calls the bridge
        bridge(0).set_badge(4, 2);
        idle();
        assertNotNull(main.tab_badges[3]);
        assertEquals(View.VISIBLE, main.tab_badges[3].getVisibility());
        controller.restart().resume();
        // The first LoadMainBrowser came from setUp; coming back must send a second one.
        assertTrue(Backend.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()
                .stream().filter(i -> "LoadMainBrowser".equals(i.getAction())).count() == 2));
        idle();
        // Afterwards the bridge still selects and loads tabs.
        bridge(0).open_tab_with_url(1, "http://dev.site-one.example/m/Item");
        idle();
        assertTint(1);
        assertEquals("http://dev.site-one.example/m/Item", url(1));
    }
}
