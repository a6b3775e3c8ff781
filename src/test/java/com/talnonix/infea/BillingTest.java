/*
 * Robolectric tests of the bridge's subscribe_to_topic, with BillingClient's test hooks
 * controlling the product list, payments and consumed tokens. setUp launches MainActivity against
 * the Backend rule and waits for the account id and the first tab icon. It then opens
 * MyBrowserActivity as the main form and takes the bridge from tab 0's WebView. Each outcome is
 * read in three places: the last URL loaded in the main form, BackendServer's stored purchase
 * status for the account and sku, and the consumed tokens. Uncaught exceptions from any thread are
 * collected so tests can assert that nothing crashed.
 */
package com.talnonix.infea;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.provider.Settings;

import com.android.billingclient.api.BillingClient;
import com.sun.net.httpserver.HttpServer;
import com.talnonix.backend.BackendServer;
import com.talnonix.c.C;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private static final String FORM = "http://dev.site-one.example/m/Main/";
    @Rule
    public Backend backend = new Backend();
    private MainActivity main;
    private MyBrowserActivity mainForm;
    private WebAppInterface page;
    private final List<Throwable> crashes = new CopyOnWriteArrayList<>();
    private Thread.UncaughtExceptionHandler handler;

    @Before
    public void setUp() throws Exception {
        // Static state that outlives a test (the billing client, C.tab_icons,
        // MainActivity.mInstance) is reset first, so each test starts like a fresh launch.
        BillingClient.resetForTest();
        C.tab_icons = new Drawable[4];
        MainActivity.mInstance = null;
        handler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous handler is saved and restored in tearDown, so crash collection does not
        // spill into other test classes.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "billing-device");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Waiting here lets the login and tab setup started by the launch finish before the bridge
        // is used.
        assertTrue(Backend.waitFor(() -> main.idAccount != null && main.tabLayout.getTabAt(0).getIcon() != null));
        // The main form, as pre_login opens it with javascript_version 1
        Intent form = new Intent(app, MyBrowserActivity.class).putExtra("url", FORM)
                .putExtra("fullscreen", 1).putExtra("is_main_form", 1);
        mainForm = Robolectric.buildActivity(MyBrowserActivity.class, form).setup().get();
        // The bridge comes from tab 0, yet results are expected in the main form's WebView, which
        // is_main_form 1 registered with MainActivity in its onCreate.
        page = (WebAppInterface) shadowOf(main.p0fragment.browser).getJavascriptInterface("Android");
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    private String subscribe(String sku) {
        // The last two arguments are the scripts expected to run in the main form on success and
        // on failure.
        return page.subscribe_to_topic("7", "Topic", "1.99", sku, "30", "{}", "paid()", "failed()");
    }

    private String ran() {
        // Until an outcome arrives this is still FORM, the URL the main form was opened with.
        return shadowOf(mainForm.browser).getLastLoadedUrl();
    }

    private String status(String sku) {
        try {
            return BackendServer.purchaseStatus(backend.data, main.idAccount, sku);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs the main looper for 2 s; whether the condition stayed false all along. */
    private static boolean staysFalse(BooleanSupplier condition) throws InterruptedException {
        // Unlike waitFor, this expects the condition to stay false and fails at the first true
        // check within 2 s.
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return false;
            }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
        return !condition.getAsBoolean();
    }

    private boolean anyOutcome() {
        // True once either a script has run in the main form or some purchase has been consumed.
        return !FORM.equals(ran()) || !BillingClient.consumedForTest().isEmpty();
    }

    @Test
    public void unknownProductRunsFuncFailedInTheMainForm() throws Exception {
        // No product is registered, so the purchase cannot start and only the failure script runs.
        assertEquals("{\"return\":0}", subscribe("topic.7"));
        assertTrue(Backend.waitFor(() -> "javascript:failed()".equals(ran())));
    }

    @Test
    public void unpaidProductIsReportedStartedAndRunsFuncFailed() throws Exception {
        BillingClient.addProductForTest("topic.7");
        assertEquals("{\"return\":0}", subscribe("topic.7"));
        assertTrue(Backend.waitFor(() -> "javascript:failed()".equals(ran())));
        // Without a payment the status becomes "1" (started) and nothing is consumed.
        assertTrue(Backend.waitFor(() -> "1".equals(status("topic.7"))));
        assertTrue(BillingClient.consumedForTest().isEmpty());
    }

    @Test
    public void paidPurchaseIsReportedConsumedAndRunsFuncSuccessful() throws Exception {
        BillingClient.addProductForTest("topic.7");
        String token = BillingClient.payForTest("topic.7");
        assertEquals("{\"return\":0}", subscribe("topic.7"));
        // Both must hold together: the success script has run and the paid token has been
        // consumed.
        assertTrue(Backend.waitFor(() -> "javascript:paid()".equals(ran())
                && BillingClient.consumedForTest().contains(token)));
        // Exactly one consume, of that token.
        assertEquals(List.of(token), BillingClient.consumedForTest());
        // started (1) and consumed (2), in whichever order the two reports arrived
        assertTrue(Backend.waitFor(() -> List.of("1,2", "2,1").contains(status("topic.7"))));
    }

    @Test
    public void onlyResultZeroConsumesThePurchase() throws Exception {
        BillingClient.addProductForTest("topic.7");
        BillingClient.payForTest("topic.7");
        // Server down: no answer
        backend.stop();
        subscribe("topic.7");
        assertTrue(staysFalse(this::anyOutcome));
        assertTrue(crashes.isEmpty());
        // A server that answers with a result other than 0, without a result, or not with JSON
        List<String> reports = new CopyOnWriteArrayList<>();
        // One-element array so the handler lambda can read an answer that changes on each loop
        // pass.
        String[] answer = new String[1];
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/Purchase/Billing", ex -> {
            reports.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = answer[0].getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        other.start();
        // Only the proxy port changes, so the app's http requests now reach this server instead of
        // the stopped backend.
        System.setProperty("http.proxyPort", "" + other.getAddress().getPort());
        try {
            for (String a : new String[] {"{\"result\":1}", "{\"state\":0}", "<html>Service Unavailable</html>"}) {
                answer[0] = a;
                int before = reports.size();
                subscribe("topic.7");
                // Each subscribe is expected to make two requests to /Purchase/Billing; with any
                // of the three answers the purchase is then neither consumed nor reported to the
                // page, and nothing throws.
                assertTrue(a, Backend.waitFor(() -> reports.size() == before + 2));
                assertTrue(a, staysFalse(this::anyOutcome));
                assertEquals(a, List.of(), crashes);
            }
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            other.stop(0);
        }
    }
}
