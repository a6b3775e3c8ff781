/*
 * Robolectric tests cover the main activity's login against the test backend, the tab set the
 * server sends, the default tab hosts per build name, the network check, the event and badge
 * services, and the PostIntent broadcast. start() builds a main activity and waits until it has an
 * account and tab 3 has an icon. accountOf reads the backend's device-to-account file so account
 * ids can be compared. setUp fixes the device id and puts four empty slots in the static tab icons
 * before each test.
 */
package com.talnonix.infea;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;

import com.google.android.material.tabs.TabLayout;
import com.talnonix.backend.BackendServer;
import com.talnonix.c.C;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Rule
    public Backend backend = new Backend();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // Reset here because the field is static and keeps its value across tests.
        C.tab_icons = new android.graphics.drawable.Drawable[4];
    }

    private MainActivity start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertTrue(Backend.waitFor(() -> main.idAccount != null && main.tabLayout.getTabAt(3).getIcon() != null));
        return main;
    }

    /**
     * Loads the backend's accounts.properties, keyed by device id, and returns the account for
     * device, or null when it has none.
     */
    private String accountOf(String device) throws Exception {
        Properties accounts = new Properties();
        try (FileInputStream in = new FileInputStream(new File(backend.data, "accounts.properties"))) {
            accounts.load(in);
        }
        return accounts.getProperty(device);
    }

    @Test
    public void loginConfiguresTheTabsFromTheServer() throws Exception {
        // pages of the server's own, unlike the app's default tab hosts
        Path tabs = new File(backend.data, "tabs.properties").toPath();
        // Changing example/m/ to example/app/ makes the expected URLs differ from the built-in
        // defaults, so a match shows the server's list was used.
        Files.writeString(tabs, Files.readString(tabs).replace("example/m/", "example/app/"));
        MainActivity main;
        // the server answers the login only once the pages exist, as on a device
        synchronized (BackendServer.class) {
            main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
            assertNotNull(main.p0fragment.browser);
        }
        // Effectively final copy for the lambda below.
        MainActivity started = main;
        assertTrue(Backend.waitFor(() -> started.idAccount != null && started.tabLayout.getTabAt(3).getIcon() != null));
        assertEquals(accountOf("device-1"), main.idAccount);
        String[] titles = {"Events", "Feed", "Wish list", "Profile"};
        String[] urls = {"http://dev.site-one.example/app/Events/Index/", "http://dev.site-one.example/app/Events/Feed/",
                "http://dev.site-one.example/app/WishList/Index/", "http://dev.site-one.example/app/Profile/Index/"};
        TabFragment[] pages = {main.p0fragment, main.p1fragment, main.p2fragment, main.p3fragment};
        // The pages load after login, so this waits for tab 0's URL before checking every tab.
        assertTrue(Backend.waitFor(() -> urls[0].equals(shadowOf(pages[0].browser).getLastLoadedUrl())));
        for (int i = 0; i < 4; i++) {
            TabLayout.Tab tab = main.tabLayout.getTabAt(i);
            assertEquals(titles[i], tab.getText().toString());
            assertNotNull(tab.getCustomView());
            assertEquals(urls[i], shadowOf(pages[i].browser).getLastLoadedUrl());
        }
        assertEquals(0, main.tabLayout.getSelectedTabPosition());

        // a second start of the same device gets the same account
        String first = main.idAccount;
        main.finish();
        assertEquals(first, start().idAccount);
    }

    @Test
    public void defaultTabHostsUseTheDevelopmentPrefix() {
        assertArrayEquals(new String[]{"http://dev.site-one.example/m/Events/Index/", "http://dev.site-one.example/m/Events/Feed/",
                "http://dev.site-one.example/m/WishList/Index/", "http://dev.site-one.example/m/Profile/Index/"}, new C("infea-dev").hosts);
        assertEquals("https://www.site-one.example/m/Events/Index/", new C("infea").hosts[0]);
    }

    @Test
    public void checkNetworkFollowsTheServer() throws Exception {
        // Only created, not started; check_network is read before and after the backend stops.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(main.check_network());
        backend.stop();
        assertFalse(main.check_network());
    }

    @Test
    public void eventServiceSchedulesItsAlarm() throws Exception {
        start();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(EventService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(EventService.class, started).create().startCommand(0, 1);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(C.check_period, alarm.getIntervalMs());
        assertEquals(Alarm.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void badgeServicePostsItsNotification() throws Exception {
        // A badge count of 3 leads to a single notification with the launcher icon; the wait
        // allows it to be posted later.
        Intent intent = new Intent(app, BadgeIntentService.class).putExtra("badgeCount", 3);
        Robolectric.buildService(BadgeIntentService.class, intent).create().startCommand(0, 1);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertTrue(Backend.waitFor(() -> shadowOf(nm).size() == 1));
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());
    }

    @Test
    public void postIntentPostsToTheGivenUrl() throws Exception {
        // Created so that a receiver for PostIntent exists when the broadcast is sent.
        Robolectric.buildActivity(MainActivity.class).create();
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(seen, true));
        try {
            app.sendBroadcast(new Intent("PostIntent").putExtra("post_url", "http://dev.site-one.example/Api/Event/Next"));
            assertTrue(Backend.waitFor(() -> seen.toString().contains("POST /Api/Event/Next")));
        } finally {
            System.setOut(out);
        }
    }
}
