/*
 * Robolectric tests drive MainActivity's tab pages through their JavaScript bridge and check which
 * browser, sign-in or scanner activity each call starts, what it loads and when it finishes.
 * Starts are read from the application's shadow queue with next() and then built into real
 * activities by ctl, open or signIn, so each test must take the starts in the order the code under
 * test makes them. The Backend rule answers the login that startMain waits for. setUp sets the
 * static startup URL and the device id before each test, and scanner results are fed back through
 * the activity's result channel.
 */
package com.talnonix.infea;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;
import com.talnonix.c.C;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

import static android.Manifest.permission.CAMERA;
import static android.content.Context.RECEIVER_NOT_EXPORTED;
import static android.os.Looper.getMainLooper;
import static androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** MyBrowserActivity, FBLoginActivity and the code scanning. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    /**
     * Sign-in host that the main activity passes to FBLoginActivity; the sign-in page is this host
     * with ?ida= and the account appended.
     */
    static final String FB = "http://dev.site-one.example/Api/Authentication/FacebookLogin";
    /**
     * Page of the main form; it serves both as the startup URL and as the url extra.
     */
    static final String START = "file:///c/start.html";
    static final String SHOP = "http://s/f?c=";
    /**
     * The app's own server: in startLinksOpenBrowserWithTheAccount only links on this host get the
     * ida parameter.
     */
    static final String SITE = "http://dev.site-one.example/";
    @Rule
    public Backend backend = new Backend();
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so startMain can end the previous main activity's lifecycle before it builds another.
     */
    ActivityController<MainActivity> mainCtl;
    MainActivity main;

    @Before
    public void setUp() {
        // Reset before each test because C.StartupUrl is static and
        // mainFormOpensAndRunsMainExecJavaScript changes it.
        C.StartupUrl = "none";
        // A fixed Android id; LoginTest shows the backend keys its accounts by this id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "browser-device");
    }

    /**
     * Builds a MainActivity through setup, then blocks until login has given it an account id and
     * the first tab has an icon, the point at which the tab bridges are used.
     */
    void startMain(Intent intent) throws Exception {
        if (mainCtl != null) {
            mainCtl.pause().stop().destroy();
        }
        main = (mainCtl = Robolectric.buildActivity(MainActivity.class, intent).setup()).get();
        assertTrue(Backend.waitFor(() -> main.idAccount != null && main.tabLayout.getTabAt(0).getIcon() != null));
    }

    void startMain() throws Exception {
        startMain(new Intent(Intent.ACTION_MAIN));
    }

    /**
     * The object a page reaches under the name Android; tests call its methods the way page
     * JavaScript would.
     */
    static WebAppInterface bridge(WebView v) {
        return (WebAppInterface) shadowOf(v).getJavascriptInterface("Android");
    }

    static String loaded(WebView v) {
        return shadowOf(v).getLastLoadedUrl();
    }

    /**
     * Pops the next activity start recorded on the application, or null when none remain, so each
     * call consumes one entry.
     */
    Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Runs the main looper's pending tasks; broadcasts and posted UI work show their effects only
     * after this.
     */
    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Checks that the intent targets MyBrowserActivity, then runs it through setup so onCreate to
     * onResume have happened.
     */
    static ActivityController<MyBrowserActivity> ctl(Intent started) {
        assertEquals(MyBrowserActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(MyBrowserActivity.class, started).setup();
    }

    static MyBrowserActivity open(Intent started) {
        return ctl(started).get();
    }

    /**
     * Consumes the next start, opens it and checks that its WebView loaded url.
     */
    MyBrowserActivity opened(String url) {
        var b = open(next());
        assertEquals(url, loaded(b.browser));
        return b;
    }

    /**
     * Opens a browser from tab 0's page and returns it without checking what it loaded.
     */
    MyBrowserActivity openFromTab(String url) {
        bridge(main.p0fragment.browser).openIntBrowser(url, "x");
        return open(next());
    }

    MyBrowserActivity mainForm() { // as pre_login opens it
        var form = open(new Intent(app, MyBrowserActivity.class).putExtra("url", START)
                .putExtra("fullscreen", 1).putExtra("is_main_form", 1));
        // Building the form registers its WebView as main.myBrowser, the target of
        // mainExecJavaScript.
        assertSame(form.browser, main.myBrowser);
        return form;
    }

    static FBLoginActivity signIn(Intent started) {
        assertEquals(FBLoginActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(FBLoginActivity.class, started).setup().get();
    }

    /**
     * Answers a scanner launch: it takes the start-for-result, checks that it targets
     * CaptureActivity with request code 0, and returns the code and format. A null code returns
     * RESULT_CANCELED.
     */
    static void scanned(Activity a, String code, String format) {
        var s = shadowOf(a).getNextStartedActivityForResult();
        // Also pops the plain-start record of the same launch, so it is not taken for a later
        // start.
        shadowOf(a).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), s.intent.getComponent().getClassName());
        assertEquals(0, s.requestCode);
        Intent data = new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", format);
        shadowOf(a).receiveResult(s.intent, code == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }

    static void askedForCamera(Activity a) {
        var asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(0, asked.requestCode);
        assertArrayEquals(new String[]{CAMERA}, asked.requestedPermissions);
        // the last start: that request, no scanner
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(a).getNextStartedActivity().getAction());
        // Clears the start-for-result record of that request as well, so a later scan starts with
        // an empty queue.
        shadowOf(a).getNextStartedActivityForResult();
    }

    /**
     * Idles first so the posted snackbar is shown, then reads its text view from the main
     * activity.
     */
    String snackbar() {
        idle();
        return ((TextView) main.findViewById(com.google.android.material.R.id.snackbar_text)).getText() + "";
    }

    /**
     * True only when the action bar is hidden and the window flags have bit 1024 set.
     */
    static boolean fullscreen(MyBrowserActivity b) {
        return !b.getSupportActionBar().isShowing() && (b.getWindow().getAttributes().flags & 1024) != 0;
    }

    @Test
    public void withParamsShowsTitleUpButtonAndShare() throws Exception {
        startMain();
        bridge(main.p0fragment.browser).openIntBrowserWithParams("{\"surl\":\"http://b/offer\","
                + "\"header\":\"Offer\",\"share_url\":\"http://b/s/1\",\"with_back_button\":1}");
        var b = opened("http://b/offer");
        assertTrue(b.browser.getSettings().getJavaScriptEnabled());
        assertEquals("Offer", b.getSupportActionBar().getTitle() + "");
        assertEquals(DISPLAY_HOME_AS_UP, b.getSupportActionBar().getDisplayOptions() & DISPLAY_HOME_AS_UP);
        assertEquals("Share", shadowOf(b).getOptionsMenu().findItem(MyBrowserActivity.MENU_SHARE).getTitle());
        shadowOf(b).clickMenuItem(MyBrowserActivity.MENU_SHARE);
        // The share item starts a chooser, and the send intent it wraps is read from the chooser's
        // EXTRA_INTENT.
        Intent chooser = next(), send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("http://b/s/1", send.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(b.browser).setCanGoBack(true);
        shadowOf(b).clickMenuItem(android.R.id.home);
        assertEquals(1, shadowOf(b.browser).getGoBackInvocations());
        assertFalse(b.isFinishing());
        shadowOf(b.browser).setCanGoBack(false);
        shadowOf(b).clickMenuItem(android.R.id.home);
        assertTrue(b.isFinishing());
    }

    @Test
    public void pageCallsAndOpenMyBrowserOpenBrowsers() throws Exception {
        startMain();
        var page = bridge(main.p1fragment.browser);
        page.openIntBrowser("http://b/a", "x");
        var b = opened("http://b/a");
        assertTrue(b.getSupportActionBar().isShowing());
        assertEquals(0, b.getSupportActionBar().getDisplayOptions() & DISPLAY_HOME_AS_UP);
        assertNull(shadowOf(b).getOptionsMenu().findItem(MyBrowserActivity.MENU_SHARE));
        page.openIntBrowser("http://b/b", "x", "News");
        b = opened("http://b/b");
        assertEquals("News", b.getSupportActionBar().getTitle() + "");
        page.openIntBrowserFullScreen("http://b/c");
        assertTrue(fullscreen(opened("http://b/c")));
        page.openExtBrowser("http://e/d");
        var ext = next();
        assertEquals(Intent.ACTION_VIEW, ext.getAction());
        assertEquals(Uri.parse("http://e/d"), ext.getData());
        // The OpenMyBrowser broadcast reaches its receiver only when the looper runs, hence idle
        // before reading the start.
        app.sendBroadcast(new Intent("OpenMyBrowser").putExtra("url", "http://b/e").putExtra("fullscreen", 1));
        idle();
        assertTrue(fullscreen(opened("http://b/e")));
    }

    @Test
    public void closeIntBrowserAndMyBrowserCloseCloseIt() throws Exception {
        startMain();
        var page = bridge(main.p0fragment.browser);
        page.openIntBrowser("http://b/a", "x");
        var first = ctl(next());
        // Each receiver for MyBrowserClose must be registered as not exported, which keeps it to
        // broadcasts from within the app.
        for (var w : shadowOf(app).getRegisteredReceivers()) {
            assertTrue(!w.intentFilter.hasAction("MyBrowserClose") || (w.flags & RECEIVER_NOT_EXPORTED) != 0);
        }
        // the bridge's finish() is the main activity's
        bridge(first.get().browser).closeIntBrowser();
        assertTrue(main.isFinishing());
        assertFalse(first.get().isFinishing());
        app.sendBroadcast(new Intent("MyBrowserClose"));
        idle();
        assertTrue(first.get().isFinishing());
        first.pause().stop().destroy();
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("MyBrowserClose")));
    }

    @Test
    public void mainFormOpensAndRunsMainExecJavaScript() throws Exception {
        startMain();
        main.javascript_version = 1;
        C.StartupUrl = START;
        main.pre_login();
        var started = next();
        // its login's LoadMainBrowser opens it too
        assertTrue(Backend.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        // Both queued starts carry the same three extras.
        for (Intent form : new Intent[]{started, next()}) {
            assertEquals(START, form.getStringExtra("url"));
            assertEquals(1, form.getIntExtra("fullscreen", 0));
            assertEquals(1, form.getIntExtra("is_main_form", 0));
        }
        var form = ctl(started);
        assertSame(form.get().browser, main.myBrowser);
        var other = openFromTab("http://b/o");
        bridge(other.browser).mainExecJavaScript("showEvent(7)");
        idle();
        assertEquals("javascript:showEvent(7)", loaded(form.get().browser));
        assertEquals("http://b/o", loaded(other.browser));
        bridge(main.p0fragment.browser).mainExecJavaScript("javascript:go()");
        idle();
        assertEquals("javascript:go()", loaded(form.get().browser));
        form.pause().stop().destroy();
        // Destroying the form removes its MainExecJavaScript receiver.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("MainExecJavaScript")));
    }

    @Test
    public void facebookSignInCallsBackAndCloses() throws Exception {
        startMain();
        String acc = main.idAccount, callback = "javascript:loginFacebookCallback('" + acc + "')";
        var open = openFromTab("http://b/a");
        assertEquals("ok", bridge(main.p3fragment.browser).loginFacebook());
        var started = next();
        assertEquals(acc, started.getStringExtra("idAccount"));
        assertEquals(FB, started.getStringExtra("fblogin_host"));
        mainCtl.pause().stop(); // covered, as on a device
        var fb = signIn(started);
        assertEquals(FB + "?ida=" + acc, loaded(fb.browser));
        var client = shadowOf(fb.browser).getWebViewClient();
        // False lets the WebView load the URL itself, here the host's callback and then the
        // provider's dialog.
        assertFalse(client.shouldOverrideUrlLoading(fb.browser, FB + "/?ida=" + acc + "&code=x"));
        assertFalse(client.shouldOverrideUrlLoading(fb.browser, "https://www.facebook.com/dialog/oauth"));
        assertFalse(fb.isFinishing());
        // Any other page on the site ends the sign-in.
        assertTrue(client.shouldOverrideUrlLoading(fb.browser, "http://dev.site-one.example/m/"));
        assertTrue(fb.isFinishing());
        idle();
        assertEquals(callback, loaded(main.p3fragment.browser));
        assertTrue(open.isFinishing());
    }

    @Test
    public void mainScanFollowsPortalCodesOrOpensOthers() throws Exception {
        startMain();
        shadowOf(app).grantPermissions(CAMERA);
        var form = mainForm();
        main.scanQR(null);
        // the code reaches the page as it was scanned, a script string
        scanned(main, "http://portal.example/o'neil%20x", "QR_CODE");
        // The quote stays as it is, while the slashes are escaped and % becomes its unicode
        // escape, so %20 reaches the page as that escape followed by 20 rather than as a space.
        assertEquals("javascript:followInterestUrl(\"http:\\/\\/portal.example\\/o'neil\\u002520x?id=" + main.idAccount + "\")",
                loaded(form.browser));
        assertNull(next());
        main.scanBar(null, SHOP, 1);
        idle();
        assertTrue(form.isFinishing());
        scanned(main, "4006381333931", "EAN_13");
        assertEquals(SHOP + "4006381333931", next().getStringExtra("url"));
        main.scanBar(null, SHOP, 1);
        scanned(main, "A-1", "QR_CODE");
        assertEquals(SHOP + "A-1", next().getStringExtra("url"));
        main.scanBar(null, SHOP, 0);
        scanned(main, "http://o/p", "QR_CODE");
        assertEquals("http://o/p", next().getStringExtra("url"));
        main.scanQR(null);
        scanned(main, null, null);
        assertNull(next());
    }

    @Test
    public void scanAsksForCameraThenHandsCodeToPage() throws Exception {
        startMain();
        main.scanQR(null);
        askedForCamera(main);
        // Result -1 is the platform's denied code and 0 its granted code.
        main.onRequestPermissionsResult(0, new String[]{CAMERA}, new int[]{-1});
        assertEquals("Camera permission was not granted.", snackbar());
        main.onRequestPermissionsResult(0, new String[]{CAMERA}, new int[]{0});
        assertEquals("Camera permission granted.", snackbar());
        var b = openFromTab("http://b/a");
        bridge(b.browser).scan_barcode("onCode");
        askedForCamera(b);
        // Once the permission is granted, the next call starts the scanner at once.
        shadowOf(app).grantPermissions(CAMERA);
        bridge(b.browser).scan_barcode("onCode");
        scanned(b, "O'Neil 5%", "QR_CODE");
        assertEquals("javascript:onCode(\"O'Neil 5\\u0025\")", loaded(b.browser));
    }

    @Test
    public void startLinksOpenBrowserWithTheAccount() throws Exception {
        // the login kept by the offline arrangement, which pre_login reads
        File codebase = app.getDir("codebase", 0);
        Files.writeString(new File(codebase, "LoginAccount.json").toPath(), "{\"data\":{\"IdAccount\":\"acc-7\"}}");
        // the account goes to the app's own server alone
        Intent[] starts = {
                new Intent(Intent.ACTION_VIEW, Uri.parse("infeascheme://open?url=" + Uri.encode(SITE + "p?x=1"))),
                new Intent().putExtra("TabUrl", SITE + "event/5"),
                new Intent().putExtra("url", "http://n/e"),
                new Intent(Intent.ACTION_VIEW, Uri.parse("infeascheme://open?url=" + Uri.encode("http://a/p?x=1")))};
        // Expected pages in order: SITE links get &ida= or ?ida=, depending on whether they
        // already have a query, while the url extra and the other host pass through unchanged.
        String[] opened = {SITE + "p?x=1&ida=acc-7", SITE + "event/5?ida=acc-7", "http://n/e", "http://a/p?x=1"};
        for (int i = 0; i < starts.length; i++) {
            var started = Robolectric.buildActivity(MainActivity.class, starts[i]).create();
            // Set between create and start so that the start reads the account file written above.
            started.get().codebase_path = codebase.getAbsolutePath();
            started.start();
            assertEquals(opened[i], loaded(open(next()).browser));
            // Each start opens exactly one browser.
            assertNull(next());
            started.stop().destroy();
        }
    }
}
