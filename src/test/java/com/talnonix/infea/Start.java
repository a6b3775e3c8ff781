package com.talnonix.infea;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the host's part. Runs MainActivity under Robolectric as the launcher does, with the
 * app's http hosts pointed at the backend stand-in (see README), prints the tabs and the URL each
 * tab's WebView was asked to load, and writes a screenshot to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This host's device identity
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "start-device");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        TabLayout tabs = main.tabLayout;
        Backend.waitFor(() -> main.idAccount != null && tabs.getTabAt(0).getIcon() != null);
        System.out.println("IdAccount: " + main.idAccount);
        TabFragment[] pages = {main.p0fragment, main.p1fragment, main.p2fragment, main.p3fragment};
        for (int i = 0; i < main.tabs_count; i++) {
            System.out.println("Tab " + (i + 1) + ": " + tabs.getTabAt(i).getText() + " -> "
                    + shadowOf(pages[i].browser).getLastLoadedUrl());
        }
        // Android runs the service that pre_login started
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) {
            Robolectric.buildService(EventService.class, service).create().startCommand(0, 1);
        }
        AlarmManager am = (AlarmManager) app.getSystemService(AlarmManager.class);
        System.out.println("Alarm scheduled: " + (shadowOf(am).getNextScheduledAlarm() != null));

        View decor = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
