/*
 * Robolectric tests of WebAppInterface calls made from tab pages, run against the Backend rule.
 * setUp launches MainActivity, waits for login and tab icons, and then repeats the offline
 * arrangement. It sets offline_version to 1, unzips the app and codebase archives from assets into
 * the private "codebase" directory, and rebuilds the tabs from its AppConfig.json, so every tab's
 * bridge works on that codebase. The tests cover codebase reads and writes, device and language
 * data, the response cache of send_httpRequest, the kept login account, location, sharing,
 * permissions, background pub updates and pruning of the pubs cache.
 */
package com.talnonix.infea;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.WebView;

import com.google.zxing.client.android.CaptureActivity;
import com.talnonix.c.C;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import static android.Manifest.permission.*;
import static android.content.Intent.*;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    @Rule
    public Backend backend = new Backend();
    private Application app;
    private MainActivity main;
    private WebAppInterface bridge;
    private File cb;

    @Before
    public void setUp() throws Exception {
        // The static array is replaced before launch so each test starts with empty tab icons.
        C.tab_icons = new Drawable[4];
        app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID makes the deviceId in get_device_data predictable.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "bridge-device");
        main = Robolectric.buildActivity(MainActivity.class, new Intent(ACTION_MAIN).addCategory(CATEGORY_LAUNCHER)).setup().get();
        assertTrue(Backend.waitFor(() -> main.idAccount != null && main.tabLayout.getTabAt(0).getIcon() != null));
        // the offline arrangement of onCreate
        main.offline_version = 1;
        cb = main.context.getDir("codebase", 0);
        String path = main.codebase_path = cb.getAbsolutePath();
        // The first archive's name is built from the firmNo string resource; the second, named by
        // main.C_2.code_base_file_name, unzips into the same directory.
        main.unzipFromAssets(main.context, "app_" + main.getString(R.string.firmNo) + ".zip", path);
        main.unzipFromAssets1(main.context, main.C_2.code_base_file_name, path);
        // The tabs are rebuilt after unzipping, so their bridges and URLs refer to the unzipped
        // files.
        main.setup_tabs(main.readFromFile(path + "/AppConfig.json"));
        bridge = bridgeOf(main.p0fragment.browser);
    }

    private static WebAppInterface bridgeOf(WebView view) {
        return (WebAppInterface) shadowOf(view).getJavascriptInterface("Android");
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /**
     * Codebase reads come back Base64-encoded, so the comparisons decode them first.
     */
    private static String dec(String base64) throws Exception {
        return new String(Base64.decode(base64, Base64.DEFAULT), "UTF-8");
    }

    private static void write(File f, String text) throws Exception {
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    @Test
    public void codebaseFilesAndLanguage() throws Exception {
        for (String name : new String[]{"index.html", "events.html"}) {
            // the app reads its text files line by line, joined
            assertEquals(name, read(new File(cb, name)).replace("\n", ""), dec(bridge.read_file_from_codebase(name)));
        }
        // A file just outside the codebase checks that "../" names are refused both for reading,
        // which gives an empty answer, and for writing, which gives -1, and that the outside file
        // is left unchanged.
        File outside = new File(cb.getParentFile(), "x");
        write(outside, "secret");
        assertEquals("", bridge.read_file_from_codebase("../x"));
        // A missing file also reads as empty, the same answer as a refused name.
        assertEquals("", bridge.read_file_from_codebase("missing.html"));
        assertEquals(-1, bridge.save_file_to_codebase("../x", "overwritten"));
        assertEquals("secret", read(outside));
        assertEquals(0, bridge.save_file_to_codebase("page.html", "<p>saved</p>"));
        // Writing over an existing file succeeds, and the next read returns the new content.
        assertEquals(0, bridge.save_file_to_codebase("index.html", "<p>new</p>"));
        assertEquals("<p>saved</p>", read(new File(cb, "page.html")));
        assertEquals("<p>new</p>", dec(bridge.read_file_from_codebase("index.html")));

        // The test environment's default locale yields "English".
        assertEquals("English", bridge.getPhoneLang());
        String device = "{\"deviceId\":\"bridge-device\",\"firmNo\":\"1\",\"applicationType\":\"1\",\"deviceToken\":\""
                + main.regid + "\",\"phoneLang\":\"English\",\"selectedLang\":\"";
        // Until setAppLang is called, selectedLang is "."; each call replaces it, so "de" followed
        // by "fr" leaves only "fr".
        assertEquals(device + ".\"}", bridge.get_device_data());
        assertEquals(0, bridge.setAppLang("de"));
        assertEquals(device + "de\"}", bridge.get_device_data());
        assertEquals(0, bridge.setAppLang("fr"));
        assertEquals(device + "fr\"}", bridge.get_device_data());

        // After deletion the directory is gone and reads return empty; a second delete still
        // returns 0.
        assertEquals(0, bridge.delete_codebase());
        assertFalse(cb.exists());
        assertEquals("", bridge.read_file_from_codebase("events.html"));
        assertEquals(0, bridge.delete_codebase());
    }

    /**
     * Each row holds the func number, the request key, its value, and the codebase file the answer
     * is cached under. Func 12 with account_id 7 is cached as topics-7.json, while func 68 is
     * cached as followings.json whatever the id.
     */
    private static final String[][] CACHED = {
            {"12", "account_id", "7", "topics-7.json"}, {"173", "account_id", "7", "account_follows-7.json"},
            {"13", "account_id", "7", "account_pubs-7.json"}, {"5", "file_name", "ev1", "ev1.json"},
            {"6", "category_id", "3", "topic-list-3.json"}, {"41", "follow_account_id", "7", "mypubs-7.json"},
            {"71", "follow_account_id", "7", "account_file-7.json"}, {"68", "account_id", "7", "followings.json"},
            {"7", "category_id", "3", "topic_file-3.json"}};

    private String ask(String func, String key, String value, String id) {
        // Builds the body that send_httpRequest posts; func 12, account_id 7 and id m1 give
        // exec={"func":12,"account_id":"7","message_id":"m1"}.
        String exec = "exec={\"func\":" + func + ",\"" + key + "\":\"" + value + "\",\"message_id\":\"" + id + "\"}";
        return bridge.send_httpRequest(main.C_2.javaSrv_host, "cb1", exec, "");
    }

    private static String answer(String func, String id) {
        // A success answer whose "f" field names a func, so it can be told which answer was
        // served.
        return "{\"result\":0,\"message_id\":\"" + id + "\",\"f\":" + func + "}";
    }

    private void serve(String f) throws Exception {
        for (String[] c : CACHED) {
            // One answer file per func in the backend's data folder; with f null each func answers
            // with its own number, otherwise every func answers with f. The files carry an empty
            // message_id, yet the assertions below expect the request's id in each answer.
            write(new File(backend.data, "func-" + c[0] + ".json"), answer(f == null ? c[0] : f, ""));
        }
    }

    @Test
    public void sendHttpRequestCachesFuncs() throws Exception {
        serve(null);
        for (String[] c : CACHED) {
            // The first round is served by the backend, and each answer is written to its cache
            // file in the background, hence the waitFor below.
            assertEquals(answer(c[0], "m1"), ask(c[0], c[1], c[2], "m1"));
        }
        for (String[] c : CACHED) {
            String want = answer(c[0], "m1");
            assertTrue(c[3], Backend.waitFor(() -> want.equals(main.readFromFile(new File(cb, c[3]).getPath()))));
            // The in-memory cache_map holds the same text under the file name.
            assertEquals(c[3], want, main.cache_map.get(c[3]));
        }
        // A file_name containing "../" is still answered but is not cached under that name.
        assertEquals(answer("5", "m1"), ask("5", "file_name", "../x", "m1"));
        assertFalse(main.cache_map.containsKey("../x.json"));
        // Func 170 is not in the cached set, so its answer is the backend's own file, returned
        // unchanged.
        assertEquals(read(new File(backend.data, "func-170.json")).trim(), ask("170", "account_id", "1", "m1"));

        // The backend now answers every func with "f":0, but the expected answers still carry each
        // func's own number, so this round is served from the cache.
        serve("0");
        for (String[] c : CACHED) {
            assertEquals(answer(c[0], "m2"), ask(c[0], c[1], c[2], "m2"));
        }

        // According to the expected key set, clearCacheFollowings drops the entries for funcs 12,
        // 173, 13 and 68 and keeps the other five.
        assertEquals(0, bridge.clearCacheFollowings());
        assertEquals(new HashSet<>(Arrays.asList("ev1.json", "topic-list-3.json", "mypubs-7.json",
                "account_file-7.json", "topic_file-3.json")), main.cache_map.keySet());
        // The "../x" request wrote no x.json beside the codebase. The file is created now so that
        // a lookup resolving "../x" outside the codebase would return this "-1" answer instead of
        // 113 once the server is down.
        File x = new File(cb.getParentFile(), "x.json");
        assertFalse(x.exists());
        write(x, answer("-1", ""));
        backend.stop();
        // With the backend stopped, every func in the set still answers, including the four no
        // longer in cache_map.
        for (String[] c : CACHED) {
            assertEquals(answer(c[0], "m3"), ask(c[0], c[1], c[2], "m3"));
        }
        // An uncached value (account 8), a refused name and the uncached func 170 all get result
        // 113 when the server cannot be reached.
        assertEquals("{\"result\":113}", ask("12", "account_id", "8", "m3"));
        assertEquals("{\"result\":113}", ask("5", "file_name", "../x", "m3"));
        assertEquals("{\"result\":113}", ask("170", "account_id", "1", "m3"));
    }

    @Test
    public void loginAccountIsKeptForPreLogin() throws Exception {
        String id = main.idAccount;
        String want = "{\"data\":{\"IdAccount\":\"" + id + "\"}}";
        String url = "/Api/Authentication/LoginAccount";
        // The login path returns the backend's account data for the current idAccount, and the
        // answer is kept as LoginAccount.json in the codebase.
        assertEquals(want, bridge.send_httpRequest(url, "cb1", "", ""));
        File kept = new File(cb, "LoginAccount.json");
        assertTrue(Backend.waitFor(() -> want.equals(main.readFromFile(kept.getPath()))));
        backend.stop();
        // With the server down, the kept file answers instead.
        assertEquals(want, bridge.send_httpRequest(url, "cb1", "", ""));
        main.idAccount = null;
        // With idAccount cleared, pre_login restores it from the kept file.
        main.pre_login();
        assertEquals(id, main.idAccount);
        kept.delete();
        // With neither the kept file nor the server available, the answer is result 113.
        assertEquals("{\"result\":113}", bridge.send_httpRequest(url, "cb1", "", ""));
    }

    /**
     * Sets a provider's last known fix with a chosen timestamp, which GPSTracker compares to pick
     * the newer fix.
     */
    private static void known(ShadowLocationManager lm, String provider, double lat, double lng, long time) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(time);
        lm.setLastKnownLocation(provider, l);
    }

    @Test
    public void getLocation() throws Exception {
        // Without location permission the bridge answers "." and requests coarse and fine location
        // with request code 2.
        assertEquals(".", bridge.getLocation());
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(2, asked.requestCode);
        assertArrayEquals(new String[]{ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION}, asked.requestedPermissions);
        // Discards any activity start recorded so far, so the later check sees only the one that
        // the dialog starts.
        shadowOf(main).getNextStartedActivity();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        ShadowLocationManager lm = shadowOf(main.getSystemService(LocationManager.class));
        lm.setProviderEnabled(GPS_PROVIDER, false);
        lm.setProviderEnabled(NETWORK_PROVIDER, false);
        // With permission granted but both providers disabled, the answer is "." again and the
        // settings alert appears; its positive button opens the location source settings.
        assertEquals(".", bridge.getLocation());
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        lm.setProviderEnabled(NETWORK_PROVIDER, true);
        // With only the network provider enabled, its fix comes back as "lat,lng", here
        // "43.0,24.5".
        known(lm, NETWORK_PROVIDER, 43.0, 24.5, 2000);
        assertEquals("43.0,24.5", bridge.getLocation());
        lm.setProviderEnabled(GPS_PROVIDER, true);
        known(lm, GPS_PROVIDER, 42.5, 23.25, 1000);
        // A GPS fix at time 1000 is older than the network fix at 2000, so the network fix stays;
        // once GPS has a fix at 3000, GPS wins.
        assertEquals("43.0,24.5", bridge.getLocation());
        known(lm, GPS_PROVIDER, 42.5, 23.25, 3000);
        assertEquals("42.5,23.25", bridge.getLocation());
    }

    private Intent shared(String title) {
        // Each share goes through a chooser whose title is the first argument and whose
        // EXTRA_INTENT carries the actual send intent.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, "" + chooser.getCharSequenceExtra(EXTRA_TITLE));
        return chooser.getParcelableExtra(EXTRA_INTENT, Intent.class);
    }

    @Test
    public void smallCalls() throws Exception {
        assertEquals("{\"result\":0, \"app_version\":394}", bridge.getAppVersion());
        bridge.set_idaccount("acc-9");
        assertEquals("acc-9", main.idAccount);
        assertEquals("", bridge.get_session_id());
        assertEquals(0, bridge.get_tabNo());
        assertEquals("file://" + cb.getAbsolutePath() + "/events.html", bridge.get_tabUrl());
        WebAppInterface tab2 = bridgeOf(main.p1fragment.browser);
        assertEquals(1, tab2.get_tabNo());
        assertEquals("file://" + cb.getAbsolutePath() + "/feed.html", tab2.get_tabUrl());
        assertEquals("file://" + cb.getAbsolutePath() + "/profile.html", bridgeOf(main.p3fragment.browser).get_tabUrl());
        bridge.showToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // The two calls set and clear MainActivity's Blolck_EnterForeground_Reload flag, and both
        // return 0.
        assertEquals(0, bridge.Blolck_EnterForeground_Reload());
        assertTrue(main.Blolck_EnterForeground_Reload);
        assertEquals(0, bridge.Unblolck_EnterForeground_Reload());
        assertFalse(main.Blolck_EnterForeground_Reload);

        // saveInFile writes into the external files folder; a "../" name writes nothing into the
        // parent folder.
        bridge.saveInFile("notes", "{\"a\":1}");
        bridge.saveInFile("draft.txt", "hello");
        assertEquals("hello", read(new File(main.getExternalFilesDir(null), "draft.txt")));
        bridge.saveInFile("../draft.txt", "out");
        assertFalse(new File(main.getExternalFilesDir(null).getParentFile(), "draft.txt").exists());
        assertEquals("{\"a\":1}", bridge.loadFromFile("notes"));
        assertEquals("hello", bridge.loadFromFile("draft.txt"));
        // Both names have nothing saved under them, so both answer {"return":-1}.
        assertEquals("{\"return\":-1}", bridge.loadFromFile("-1"));
        assertEquals("{\"return\":-1}", bridge.loadFromFile("missing"));

        ShadowActivity activity = shadowOf(main);
        bridge.share_link("Share", "https://x.example/e/1");
        Intent sent = shared("Share");
        assertEquals("text/plain", sent.getType());
        assertEquals("https://x.example/e/1", sent.getStringExtra(EXTRA_TEXT));
        // An image path with "../" starts nothing. index.html inside the codebase is shared as a
        // file Uri with type image/jpg, and no further activity is started after that.
        bridge.share_image("Photo", "../x");
        bridge.share_image("Photo", "index.html");
        sent = shared("Photo");
        assertEquals("image/jpg", sent.getType());
        assertEquals(Uri.fromFile(new File(cb, "index.html")), sent.getParcelableExtra(EXTRA_STREAM, Uri.class));
        assertNull(activity.getNextStartedActivity());

        // The first call requests the missing permissions with code 2; once storage and location
        // are granted, only camera is requested, with code 0.
        assertEquals(0, bridge.checkForPermitions());
        assertEquals(2, activity.getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION);
        assertEquals(0, bridge.checkForPermitions());
        assertEquals(0, activity.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{CAMERA}, activity.getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(CAMERA);
        // With camera granted, followQR starts CaptureActivity with the SCAN action and request
        // code 0.
        assertEquals(0, bridge.followQR());
        ShadowActivity.IntentForResult scan = activity.getNextStartedActivityForResult();
        assertEquals(0, scan.requestCode);
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
    }

    @Test
    public void updatePubsBackgroundWritesFunc170Files() throws Exception {
        // Snapshot of the codebase listing, used to show that the two refused calls below add
        // nothing.
        HashSet<String> before = new HashSet<>(Arrays.asList(cb.list()));
        // firmaNo "4" with offline_version 9999999, and offline_version 10000000 with firmaNo "3",
        // both return null and write nothing; only firmaNo "4" with offline_version 10000000
        // writes files.
        main.firmaNo = "4";
        main.offline_version = 9999999;
        assertNull(main.update_pubs_backgound());
        main.offline_version = 10000000;
        main.firmaNo = "3";
        assertNull(main.update_pubs_backgound());
        assertEquals(before, new HashSet<>(Arrays.asList(cb.list())));

        main.firmaNo = "4";
        main.update_pubs_backgound();
        // Expected files built from func 170's backend answer: topics, mypubs, followings and the
        // account file, then one event file per pub plus topic lists, topic files and pub indexes
        // for categories 1 and 2.
        String[][] files = {
                {"topics.json", "[{\"id\": 1, \"name\": \"Concerts\"}, {\"id\": 2, \"name\": \"Theatre\"}]"},
                {"mypubs.json", "[{\"id\": 101, \"title\": \"Spring concert\"}]"},
                {"followings.json", "[{\"account_id\": \"7\", \"name\": \"City hall\"}]"},
                {"account_file.json", "{\"name\": \"Guest\", \"lang\": \"en\"}"},
                {"event-101.json", "{\"file_name\":\"101\",\"title\":\"Spring concert\",\"category_id\":1}"},
                {"event-102.json", "{\"file_name\":\"102\",\"title\":\"Open air play\",\"category_id\":2}"},
                {"topic-list-1.json", "{\"category_id\":1,\"pubs\":[101]}"},
                {"topic-list-2.json", "{\"category_id\":2,\"pubs\":[102]}"},
                {"topic-files-1.json", "{\"file_name\":\"1\",\"name\":\"Concerts\"}"},
                {"topic-files-2.json", "{\"file_name\":\"2\",\"name\":\"Theatre\"}"},
                {"topic-pub-index-1.json", "{\"category_id\":1,\"index\":[101]}"},
                {"topic-pub-index-2.json", "{\"category_id\":2,\"index\":[102]}"}};
        for (String[] f : files) {
            assertEquals(f[0], f[1], read(new File(cb, f[0])));
        }
    }

    @Test
    public void deletePubsFileCacheKeepsNewest1000Events() throws Exception {
        // 1002 event files one second apart plus topics.json, which is older than all of them;
        // pruning removes only event-0 and event-1, leaving 1000 events plus topics.json, 1001
        // files in all.
        File dir = new File(main.getFilesDir(), "pubs");
        dir.mkdirs();
        long t = 1600000000000L;
        File other = new File(dir, "topics.json");
        write(other, "[]");
        other.setLastModified(t - 5000);
        for (int i = 0; i < 1002; i++) {
            File f = new File(dir, "event-" + i + ".json");
            write(f, "{}");
            // Modification times are set explicitly because the test expects the oldest files by
            // time to go, not the first files by name.
            f.setLastModified(t + i * 1000L);
        }
        main.DeletePubsFileCache(dir);
        assertFalse(new File(dir, "event-0.json").exists());
        assertFalse(new File(dir, "event-1.json").exists());
        assertTrue(other.exists());
        assertEquals(1001, dir.list().length);
    }
}
