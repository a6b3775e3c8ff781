package com.talnonix.infea;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the server's ping host once: OK when it answers 200, DONE when finished, whatever happened.
 */
public class t_internet_cinnection extends Thread {
    public volatile boolean OK = false;
    public volatile boolean DONE = false;
    private final MainActivity main;

    public t_internet_cinnection(Context context, MainActivity main) {
        this.main = main;
    }

    @Override
    public void run() {
        try {
            String host = main.C_2.ping_host;
            // The development settings give a bare host name
            if (!host.startsWith("http")) {
                host = "http://" + host + "/";
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(host).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            OK = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
            conn.disconnect();
        } catch (Exception e) {
            OK = false;
        } finally {
            DONE = true;
        }
    }
}
