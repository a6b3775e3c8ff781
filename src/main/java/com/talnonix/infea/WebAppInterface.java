/*
 * Bridges JavaScript in the app's WebView to the hosting MainActivity, exposing methods for
 * codebase file access, HTTP requests with a local response cache, device and locale data,
 * sharing, permissions, location and in-app browser and tab navigation. Most methods either call
 * helpers and fields on main or send a broadcast intent with an action name such as "SetTabBadge",
 * "Open_Tab_With_Url" or "MainExecJavaScript" for a receiver to act on. File names given to
 * read_file_from_codebase, save_file_to_codebase, share_image and the send_httpRequest cache are
 * checked by isInCodebase against main.codebase_path before use. send_httpRequest fills
 * main.cache_map with responses keyed by file name, and clearCacheFollowings removes some of those
 * keys so that the next request goes to the network again.
 */
package com.talnonix.infea;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.talnonix.c.C;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * JavaScript Interface. Web code can access methods in here
 * (as long as they have the @JavascriptInterface annotation)
 */
public class WebAppInterface {
    /**
     * Activity that nearly every bridge call acts on; it supplies codebase_path, cache_map, the
     * network helpers, startActivity and sendBroadcast.
     */
    private MainActivity main;
    /**
     * Used only by the one-argument scan_barcode; the two-argument overload goes through main
     * instead.
     */
    private MyBrowserActivity MyBrowser;
    /**
     * Tab index this instance serves; get_tabNo returns it and get_tabUrl uses it to index
     * main.C_2.hosts.
     */
    private int tabNo = -1;
    /**
     * Backs saveInFile and loadFromFile, which do not go through the isInCodebase check.
     */
    private t_storage storage;
    private final static int FILECHOOSER_RESULTCODE=1;
    private final static int PICK_FROM_GALLERY = 1;
    private static final int REQUEST_CAMERA = 0;
    /**
     * Set by the constructor, but openIntBrowser and openIntBrowserWithParams assign 0 to it
     * before branching on it.
     */
    private int type = 0;
    /**
     * Passed as the request code for the storage permission request in checkForPermitions, so the
     * activity's result callback can tell it apart from the camera and location requests.
     */
    private final static int INPUT_FILE_REQUEST_CODE = 1;
    private static final int MY_PERMISSION_LOCATION = 2;
    /**
     * Name of the file most recently queued for writing by send_httpRequest; it is copied into a
     * final local before each writer thread starts, so a later call overwriting this field does
     * not change the earlier thread's target.
     */
    private String req_file_name = null;
    /**
     * Holds the last successful login response from send_httpRequest.
     */
    private String resultdata_gl = null;

    /**
     * Instantiate the interface and set the context
     */
    WebAppInterface(MainActivity main, int tabNo, MyBrowserActivity MyBrowser, int vtype) {
        this.main = main;
        this.type = vtype;
        this.tabNo = tabNo;
        this.MyBrowser = MyBrowser;
        // Storage helper is built once per interface over the main activity.
        this.storage  = new t_storage(main);
    }

    /**
     * Resolves both the codebase root and root plus file_name to canonical paths, so ".." segments
     * and symlinks are resolved before comparing; e.g. with root /data/x/codebase, "../secret"
     * becomes /data/x/secret and is rejected, while "a/b.json" becomes /data/x/codebase/a/b.json
     * and passes.
     */
    private boolean isInCodebase(String file_name) {
        try {
            File base = new File(main.codebase_path).getCanonicalFile();
            File target = new File(base, file_name).getCanonicalFile();
            // The separator suffix keeps a sibling such as /data/x/codebase2/f from passing a bare
            // prefix match against /data/x/codebase; it also means "." (the root itself) is
            // rejected.
            String prefix = base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator;
            return target.getPath().startsWith(prefix);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @JavascriptInterface
    public int delete_codebase() {
        // Context.getDir creates the private "codebase" directory if it is missing and returns it,
        // and DeleteRecursive then removes it; the method reports 0 whatever the outcome.
        File dir = main.context.getDir("codebase", Context.MODE_PRIVATE);
        main.DeleteRecursive(dir);

        return 0;
    }

    @JavascriptInterface
    public String read_file_from_codebase(String file_name) {
        // A null name or one that resolves outside the codebase yields "" instead of a read.
        if (file_name == null || !isInCodebase(file_name)) return "";

        String res = main.readFromFile(main.codebase_path+"/"+file_name);

        // A null result from readFromFile is reported to JavaScript as "", the same as a rejected
        // name.
        if (res == null) return "";

        // The text is turned back into UTF-8 bytes and Base64-encoded with DEFAULT flags, which
        // wraps lines and ends with a newline; e.g. "hi" becomes "aGk=" followed by a newline.
        byte[] data = new byte[0];
        try {
            data = res.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }

        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    @JavascriptInterface
    public int save_file_to_codebase(String file_name, String file_data) {
        // Returns -1 only for a null or escaping name; otherwise 0, whatever writeToFile does,
        // since its outcome is not checked.
        if (file_name == null || !isInCodebase(file_name)) return -1;
        main.writeToFile(file_data, main.codebase_path+"/"+file_name);

        return 0;
    }

    @JavascriptInterface
    public String get_device_data() {
        // "." stands for no selected language until setAppLang has written the AppLang file.
        String applangname = ".";
        String applang = main.readFromFile(main.codebase_path+"/AppLang");
        if (applang != null) {
            applangname = applang;
        }

        // A JSONException here is only logged, so the caller gets whatever keys were put before
        // it.
        JSONObject json = new JSONObject();
        try {
            json.put("deviceId", main.get_deviceid());
            json.put("firmNo", main.firmaNo);
            json.put("applicationType", C.android_app_type);
            json.put("deviceToken", main.regid);
            json.put("phoneLang", Locale.getDefault().getDisplayLanguage());
            json.put("selectedLang", applangname);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    @JavascriptInterface
    public void share_link(String title, String url) {
        // Sends the URL as plain text through a system chooser titled with the given title.
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, url);
        this.main.startActivity(Intent.createChooser(sharingIntent, title));
    }

    @JavascriptInterface
    public void share_image(String title, String file_name) {
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("image/jpg");
        // The intent is built first, but a null or escaping name returns without starting
        // anything.
        if (file_name == null || !isInCodebase(file_name)) return;
        // The file is shared as a file URI pointing straight into the codebase directory.
        Uri bmpUri = Uri.fromFile(new File(main.codebase_path+"/" + file_name));
        sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, bmpUri);

        this.main.startActivity(Intent.createChooser(sharingIntent, title));
    }

    @JavascriptInterface
    public void set_idaccount(String idAccount) {
        // The stored id is read later by loginFacebook and subscribe_to_topic.
        main.idAccount = idAccount;
    }

    @JavascriptInterface
    public String download_png_file(String url, String save_name) {
        return "";
    }

    @JavascriptInterface
    public String send_httpRequest(String url, String callback_id, String exec_str, String extra_script) {
        // Starts as the full request string; the cache branch below narrows it to the value after
        // "exec=", and the generic POST at the end sends whatever value it then holds.
        String exec_data = exec_str;

        // Plain substring tests on the raw string choose the cached path; the trailing comma is
        // part of each marker, so "func":5, does not match "func":53, and a "func" value written
        // last in its object, with no comma after it, matches none of them.
        if(exec_str.contains("\"func\":12,") ||
                exec_str.contains("\"func\":5,") ||
                exec_str.contains("\"func\":6,") ||
                exec_str.contains("\"func\":7,") ||
                exec_str.contains("\"func\":41,") ||
                exec_str.contains("\"func\":71,") ||
                exec_str.contains("\"func\":13,")||
                exec_str.contains("\"func\":173,") ||
                exec_str.contains("\"func\":68,")) {

            // Picks the first &-separated part containing "exec=" and strips that text; e.g.
            // "a=1&exec={"func":6,...}" leaves {"func":6,...}. If no part contains it, the whole
            // string is parsed.
            String[] str_arre = exec_data.split("&");
            for (int i = 0; i < str_arre.length; i++) {
                if (str_arre[i].contains("exec=")) {
                    exec_data = str_arre[i].replace("exec=", "");
                    break;
                }
            }

            try {
                JSONTokener jsoTokener = new JSONTokener(exec_data);
                // A parse failure or a missing key in the getString calls below jumps to the outer
                // catch, after which control falls through to the generic request path with
                // exec_data already narrowed.
                JSONObject request = (JSONObject) jsoTokener.nextValue();

                // Default key; it stays only when no branch below matches, and then create_file
                // stays false.
                String file_name = "topics.json";

                // Whether a fresh response is cached and stored locally
                boolean create_file = false;
                // The first matching branch wins; e.g. {"func":12,"account_id":"42"} maps to
                // topics-42.json.
                if (exec_data.contains("\"func\":12,")) { // topics
                    file_name = "topics-" + request.getString("account_id") + ".json";
                    create_file = true;
                } else
                if (exec_data.contains("\"func\":173,")) { // follows
                    file_name = "account_follows-" + request.getString("account_id") + ".json";
                    create_file = true;
                } else
                if (exec_data.contains("\"func\":13,")) {
                    file_name = "account_pubs-" + request.getString("account_id") + ".json";
                    create_file = true;
                } else
                if (exec_data.contains("\"func\":5," )) {
                    // The name comes from the request's own file_name field, so the isInCodebase
                    // test below is what keeps it inside the codebase.
                    file_name = request.getString("file_name") + ".json";
                    create_file = true;
                } else
                if (exec_data.contains("{\"func\":6,")) { // topic_list
                    file_name = "topic-list-" + request.getString("category_id") + ".json";
                    create_file = true;
                } else
                if (exec_data.contains("{\"func\":41,")) { // mypubs
                    file_name = "mypubs-" + request.getString("follow_account_id") + ".json";
                    create_file = true;
                } else
                if (exec_data.contains("{\"func\":71,")) { // account_files
                    file_name = "account_file-" + request.getString("follow_account_id") + ".json";
                    create_file = true;
                } else
                if (exec_data.contains("{\"func\":68,")) { // followings
                    file_name = "followings.json";
                    create_file = true;
                } else
                if (exec_data.contains("{\"func\":7,")) { // topic_file
                    file_name = "topic_file-" + request.getString("category_id") + ".json";
                    create_file = true;
                }

                // An escaping name is neither written to disk nor read back, but is still used as
                // the cache_map key.
                boolean in_codebase = isInCodebase(file_name);
                if (!in_codebase) {
                    create_file = false;
                }

                String resultdata = null;

                // A cache hit skips the network entirely until the key is removed, for example by
                // clearCacheFollowings.
                if (main.cache_map.containsKey(file_name)) {
                    resultdata = main.cache_map.get(file_name);
                }

                if (resultdata == null) {
                    // The network call sends the full exec_str, not the narrowed exec_data.
                    resultdata = main.performPostGetCallBase(url, exec_str, "POST");
                    if (resultdata != null) {
                        if (create_file) {
                            // Final copies are needed because the anonymous Runnable can capture
                            // only effectively final locals.
                            final String fresultdata = resultdata;
                            main.cache_map.put(file_name, fresultdata);
                            req_file_name = file_name;
                            final String freq_file_name = req_file_name;
                            // The file write runs on its own thread so the bridge call returns
                            // without waiting for disk I/O.
                            new Thread(new Runnable() {
                                public void run()
                                {
                                    main.writeToFile(fresultdata, main.codebase_path+"/"+ freq_file_name);
                                }
                            }).start();
                        }
                        // A fresh network response is returned as-is, without the message_id
                        // rewrite below.
                        return resultdata;
                    }
                }

                // When the network returns null, the copy written by an earlier successful call is
                // used as an offline fallback.
                if (resultdata == null && in_codebase) {
                    resultdata = main.readFromFile(main.codebase_path + "/" + file_name);
                }

                if (resultdata == null) {
                    // No cache entry, no network response and no saved file all end in this fixed
                    // result string.
                    return "{\"result\":113}";
                }

                // Newlines are stripped from the stored text before it is parsed.
                String processdata = resultdata.replace("\n", "");

                try {
                    JSONTokener jsonTaskData = new JSONTokener(processdata);
                    JSONObject response = (JSONObject) jsonTaskData.nextValue();

                    // Only when both carry message_id, the stored reply gets the current request's
                    // id; e.g. cached "7" and request "9" yield a response with "9".
                    if (response.has("message_id") && request.has("message_id")) {
                        response.put("message_id", request.getString("message_id"));
                    }

                    return response.toString();

                } catch (JSONException e) {
                    // Unparseable stored data is logged and control falls through to the generic
                    // path, which sends the request again.
                    e.printStackTrace();
                    Log.e("send_httpRequest:JSONT:", processdata);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String resultdata;
        // The login URL arrives as a path; "+" becomes a space and base_host is prefixed, e.g.
        // "/Api/Authentication/LoginAccount?n=a+b" becomes base_host +
        // "/Api/Authentication/LoginAccount?n=a b".
        if(url.contains("/Api/Authentication/LoginAccount")) {
            String base_url = main.C_2.base_host;
            url = url.replace("+", " ");
            url = base_url+url;

            HashMap<String, String> params = new HashMap<String, String>();

            // Device identity fields are sent as form parameters instead of the request's own exec
            // data.
            params.put("firmNo", main.getString(R.string.firmNo));
            params.put("deviceId", main.android_id);
            params.put("applicationType", main.getString(R.string.android_app_type));
            params.put("deviceToken", main.regid);

            try {
                resultdata = main.performPostCall(url, params);
            } catch (Exception e) {
                e.printStackTrace();
                resultdata = null;
            }
            // A successful login is saved to LoginAccount.json in the background; on failure the
            // last saved login, if the file exists, is returned.
            if (resultdata != null) {
                resultdata_gl = resultdata;
                req_file_name = "LoginAccount.json";
                final String fresultdata = resultdata_gl, freq_file_name = req_file_name;
                // Store locally
                new Thread(new Runnable() {
                    public void run()
                    {
                        main.writeToFile(fresultdata, main.codebase_path+"/"+ freq_file_name);
                    }
                }).start();
            }else{
                if ((new File(main.codebase_path+"/LoginAccount.json")).exists()) {
                    resultdata = main.readFromFile(main.codebase_path+"/LoginAccount.json");
                }
            }

        }else{
            try {
                // Every other URL is posted with exec_data, which equals exec_str unless the cache
                // branch above narrowed it.
                resultdata = main.performPostGetCallBase(url, exec_data, "POST");
            } catch (Exception e) {
                e.printStackTrace();
                resultdata = null;
            }
        }

        // Null from either path, including a caught exception, maps to the same fixed result
        // string as the cache path.
        if (resultdata == null) {
            return "{\"result\":113}";
        }

        return resultdata;
    }

    @JavascriptInterface
    public void startLocation() {
    }

    @JavascriptInterface
    public String send_httpRequest_for_image(String url, String callback_id, String exec_str) {
        return "";
    }

    @JavascriptInterface
    public String get_account_emails() {
        return "";
    }

    @JavascriptInterface
    public int Blolck_EnterForeground_Reload() {
        // Sets the flag on main; Unblolck_EnterForeground_Reload clears it again, and both return
        // 0.
        main.Blolck_EnterForeground_Reload = true;
        return 0;
    }

    @JavascriptInterface
    public int Unblolck_EnterForeground_Reload() {
        main.Blolck_EnterForeground_Reload = false;
        return 0;
    }

    @JavascriptInterface
    public int followQR()
    {
        // Starts the QR scan on main with a null argument and returns 0 without waiting for the
        // result.
        main.scanQR(null);
        return 0;
    }

    @JavascriptInterface
    public String getPhoneLang()
    {
        // Display name of the default locale's language in that locale, e.g. "English";
        // get_device_data sends the same value as phoneLang.
        return Locale.getDefault().getDisplayLanguage();
    }

    @JavascriptInterface
    public int setAppLang(String lang_name)
    {
        // The written value is read back by get_device_data as selectedLang.
        main.writeToFile(lang_name, main.codebase_path+"/AppLang");

        return 0;
    }

    @JavascriptInterface
    public int checkForPermitions() {
        // Each permission is requested only when not yet granted; requests are asynchronous, so
        // the method returns before the user answers.
        if (ActivityCompat.checkSelfPermission(main, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(main,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    INPUT_FILE_REQUEST_CODE);  //INPUT_FILE_REQUEST_CODE is an int: 1 for example
        }

        if (ActivityCompat.checkSelfPermission(main, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(main,
                    new String[]{Manifest.permission.CAMERA},
                    REQUEST_CAMERA);
        }

        // Activity.requestPermissions exists only from API 23, so the location request is guarded
        // by this SDK check, and location is requested only when neither coarse nor fine access is
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(main, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(main, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                main.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSION_LOCATION);
            }

            return 0;
        } else {
            return 0;
        }
    }

    @JavascriptInterface
    public int scan_barcode(String func_name) {
        // The one-argument form scans through MyBrowser with toFollow set to 0.
        MyBrowser.scanBar(null, func_name,0);
        return 0;
    }

    @JavascriptInterface
    public int scan_barcode(String func_name, int toFollow) {
        // The two-argument form scans through main and passes toFollow on.
        main.scanBar(null, func_name,toFollow);
        return 0;
    }

    @JavascriptInterface
    public String getLocation() {
        // On API 23 and later without any location permission, it only starts the permission
        // request and returns ".", so JavaScript must call again after the user answers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(main, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(main, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                main.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSION_LOCATION);
            }else{
                // When no provider is available, the settings alert is shown and "." is returned;
                // otherwise coordinates are joined as "lat,lng", e.g. "41.0,29.0".
                GPSTracker gps = new GPSTracker(main);

                // Check if GPS enabled
                if(!gps.canGetLocation()) {
                    // Can't get location.
                    // GPS or network is not enabled.
                    // Ask user to enable GPS/network in settings.
                    gps.showSettingsAlert();
                }

                // Check if GPS enabled
                else if(gps.canGetLocation()) {
                    double latitude = gps.getLatitude();
                    double longitude = gps.getLongitude();

                    return latitude+","+longitude;
                }
            }
        } else {
            // Below API 23 permissions are granted at install time, so the tracker is used
            // directly.
            GPSTracker gps = new GPSTracker(main);

            // Check if GPS enabled
            if(!gps.canGetLocation()) {
                // Can't get location.
                // GPS or network is not enabled.
                // Ask user to enable GPS/network in settings.
                gps.showSettingsAlert();
            }

            // Check if GPS enabled
            else if(gps.canGetLocation()) {
                double latitude = gps.getLatitude();
                double longitude = gps.getLongitude();

                return latitude+","+longitude;
            }
        }

        // "." means no location was obtained on any path.
        return ".";
    }

    @JavascriptInterface
    public String getAppVersion() {
        // Stays 0 when the package lookup fails, giving {"result":0, "app_version":0}.
        int verCode = 0;
        try {
            PackageInfo pInfo = main.context.getPackageManager().getPackageInfo(main.getPackageName(), 0);
            verCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "{\"result\":0, \"app_version\":"+verCode+"}";
    }

    @JavascriptInterface
    public int update_codebase(String version) {
        return 0;
    }

    @JavascriptInterface
    public int set_badge(int tabNo, int counter) {
        // The tabNo parameter shadows the field, so the badge goes to the tab the caller names,
        // not this instance's tab.
        Intent intent = new Intent("SetTabBadge");
        intent.putExtra("badgeValue", counter);
        intent.putExtra("tabNo", tabNo);
        // send broadcast
        main.sendBroadcast(intent);

        return 0;
    }

    @JavascriptInterface
    public int openExtBrowser(String sUrl) {
        // app_is_started is cleared before leaving the activity, as in every method here that
        // starts another browser or login activity.
        main.app_is_started = false;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sUrl));
        main.startActivity(intent);
        return 0;
    }

    @JavascriptInterface
    public int openIntBrowser(String sUrl, String button_url) {
        // Opens MyBrowserActivity with the URL, the button URL and back_type 0.
        this.type = 0;
        if(this.type == 0) {
            main.app_is_started = false;
            Intent intent = new Intent(main, MyBrowserActivity.class);
            intent.putExtra("url", sUrl);
            intent.putExtra("button_url", button_url);
            intent.putExtra("back_type", 0);
            main.startActivity(intent);
        }

        if(this.type == 1) {
            Intent intent = new Intent("MyBrowserFBLogin");
            intent.putExtra("FBLoginUrl", sUrl);
            // send broadcast
            main.sendBroadcast(intent);
        }

        return 0;
    }

    @JavascriptInterface
    public int openIntBrowserWithParams(String var) {
        // Defaults stand for any key the JSON lacks; e.g. {"surl":"x","fullscreen":1} gives
        // back_type 0, with_back_button 1, an empty header and an empty share_url.
        String sUrl = "";
        String header = "";
        String share_url = "";
        int back_type = 0;
        int with_back_button = 1;
        int fullscreen = 0;

        try {
            JSONTokener sonTokener = new JSONTokener(var);
            JSONObject jsonObject = (JSONObject) sonTokener.nextValue();

            if(jsonObject.has("back_type")){
                back_type = jsonObject.getInt("back_type");
            }

            if(jsonObject.has("surl")){
                sUrl = jsonObject.getString("surl");
            }

            if(jsonObject.has("share_url")){
                share_url = jsonObject.getString("share_url");
            }

            if(jsonObject.has("with_back_button")){
                with_back_button = jsonObject.getInt("with_back_button");
            }

            if(jsonObject.has("fullscreen")){
                fullscreen = jsonObject.getInt("fullscreen");
            }

            if(jsonObject.has("header")){
                header = jsonObject.getString("header");
            }

        } catch (JSONException e) {
            // Keys read before a failed getInt or getString keep their parsed values, and the rest
            // keep their defaults; the browser is opened either way.
            e.printStackTrace();
        }

        type = 0;
        if(type == 0) {
            main.app_is_started = false;
            Intent intent = new Intent(main, MyBrowserActivity.class);
            intent.putExtra("url", sUrl);
            intent.putExtra("share_url", share_url);
            intent.putExtra("back_type", back_type);
            intent.putExtra("with_back_button", with_back_button);
            intent.putExtra("header", header);
            intent.putExtra("fullscreen", fullscreen);
            main.startActivity(intent);
        }

        if(type == 1) {
            Intent intent = new Intent("MyBrowserFBLogin");
            intent.putExtra("FBLoginUrl", sUrl);
            // send broadcast
            main.sendBroadcast(intent);
        }

        return 0;
    }

    @JavascriptInterface
    public int openIntBrowser(String sUrl, String button_url, String header) {
        // This overload adds a header extra and sends no back_type.
        this.type = 0;
        if(this.type == 0) {
            main.app_is_started = false;
            Intent intent = new Intent(main, MyBrowserActivity.class);
            intent.putExtra("url", sUrl);
            intent.putExtra("button_url", button_url);
            intent.putExtra("header", header);
            main.startActivity(intent);
        }

        if(this.type == 1) {
            Intent intent = new Intent("MyBrowserFBLogin");
            intent.putExtra("FBLoginUrl", sUrl);
            // send broadcast
            main.sendBroadcast(intent);
        }

        return 0;
    }

    @JavascriptInterface
    public int openIntBrowserFullScreen(String sUrl) {
        // Full-screen form passes "." as the button URL and fullscreen 1.
        main.app_is_started = false;
        Intent intent = new Intent(main, MyBrowserActivity.class);
        intent.putExtra("url", sUrl);
        intent.putExtra("button_url", ".");
        intent.putExtra("fullscreen", 1);
        main.startActivity(intent);

        return 0;
    }

    @JavascriptInterface
    public int closeIntBrowser() {
        // Delegates to finish below, which closes the main activity.
        finish();
        return 0;
    }

    @JavascriptInterface
    public String get_session_id() {
        return main.session_id;
    }

    @JavascriptInterface
    public int get_tabNo() {
        return tabNo;
    }

    @JavascriptInterface
    public int reload_tabNo(int tab_no) {
        // Tab numbers are 1-based: tab 1 marks p0fragment, tab 5 marks p4fragment, and values
        // outside 1..5 do nothing; only a reload flag is set, so the reload takes place wherever
        // that flag is checked.
        switch (tab_no-1) {
            case 0:
                main.p0fragment.reload = true;
                break;
            case 1:
                main.p1fragment.reload = true;
                break;
            case 2:
                main.p2fragment.reload = true;
                break;
            case 3:
                main.p3fragment.reload = true;
                break;
            case 4:
                main.p4fragment.reload = true;
                break;
        }

        return 0;
    }

    @JavascriptInterface
    public int reload_login(String logged_name, String unused_disp_id, String unused_panel_id) {
        // The name is URI-decoded, e.g. "Ana%20B" becomes "Ana B", and is sent for tab 3; the
        // other two parameters are not used.
        Intent intent = new Intent("SetTabText");
        intent.putExtra("name", Uri.decode(logged_name));
        intent.putExtra("tab_no", 3);
        // send broadcast
        main.sendBroadcast(intent);

        return 0;
    }
    
    @JavascriptInterface
    public int open_tab_with_url(int tab_no, String sUrl) {
        // The receiver of Open_Tab_With_Url gets both the tab number and the URL to load.
        Intent intent = new Intent("Open_Tab_With_Url");
        intent.putExtra("url", sUrl);
        intent.putExtra("tab_no", tab_no);
        // send broadcast
        main.sendBroadcast(intent);

        return 0;
    }

    @JavascriptInterface
    public int open_tab_no(int tab_no) {
        Intent intent = new Intent("Open_Tab_With_Url");
        // Same action as open_tab_with_url, with "." sent in place of a URL.
        intent.putExtra("url", ".");
        intent.putExtra("tab_no", tab_no);
        // send broadcast
        main.sendBroadcast(intent);
        return 0;
    }

    @JavascriptInterface
    public int reloadnow_tabNo(int tab_no) {
        Intent intent = new Intent("MainReloadBrowser0");
        // The 1-based tab number is made 0-based and narrowed to a byte, e.g. 3 becomes 2.
        intent.putExtra("show_tabs", (byte) (tab_no-1));
        // send broadcast
        main.sendBroadcast(intent);
        return 0;
    }

    @JavascriptInterface
    public String get_tabUrl() {
        // Uses this instance's tab index, not a caller-supplied one.
        return main.C_2.hosts[tabNo];
    }

    @JavascriptInterface
    public String loginFacebook()
    {
        // Passes the id stored by set_idaccount and returns "ok" as soon as the activity is
        // started, before any login result.
        main.app_is_started = false;
        Intent intent = new Intent(main, FBLoginActivity.class);
        intent.putExtra("idAccount", main.idAccount);
        intent.putExtra("fblogin_host", main.C_2.fblogin_host);
        main.startActivity(intent);

        return "ok";
    }

    @JavascriptInterface
    public void finish()
    {
        // Finishes the main activity, not a browser activity.
        main.finish();
    }

    @JavascriptInterface
    public int saveInFile(String FileName, String FileData){
        // Name and data go straight to t_storage, and 0 is returned whatever happens.
        storage.writeToSDFile(FileName, FileData);
        return 0;
    }

    @JavascriptInterface
    public String loadFromFile(String FileName)
    {
        // "-1" as a name and a null read both produce {"return":-1}.
        if(!FileName.equals("-1")){
            String FileData = storage.readFromSDFile(FileName);

            if (FileData != null)
            {
                return FileData;
            }
        }

        return "{\"return\":-1}";
    }

    @JavascriptInterface
    public void showToast(String text){
        // Shows a short toast over the main activity.
        Toast.makeText(main, text, Toast.LENGTH_SHORT).show();
    }


    @JavascriptInterface
    public int clearCacheFollowings(){
        // Removal goes through the iterator so the key set can be changed while it is walked; only
        // keys with these prefixes are dropped, so e.g. topics-42.json and followings.json go
        // while topic-list-3.json and mypubs-8.json stay cached.
        Iterator itr = main.cache_map.keySet().iterator();

        while (itr.hasNext()) {
            String key = (String) itr.next();
            if (key.startsWith("account_pubs-") || key.startsWith("account_follows-") || key.startsWith("topics-") || key.startsWith("followings")) {
                itr.remove();
            }

        }
        return 0;
    }

    @JavascriptInterface
    public int mainExecJavaScript(String js){
        // The script is handed over by broadcast, and its execution is left to the receiver of
        // MainExecJavaScript.
        Intent intent = new Intent("MainExecJavaScript");
        intent.putExtra("jscript", js);
        // send broadcast
        main.sendBroadcast(intent);
        
        return 0;
    }

    @JavascriptInterface
    public String subscribe_to_topic(String topicId, String stokaNam, String stokaPrice, String stokaCode, String stokaDays, String command_data, String func_successful, String func_failed){
        try {
            // Both callbacks reuse the MainExecJavaScript broadcast; an empty callback string
            // sends nothing.
            BillingGooglePlay billing = new BillingGooglePlay(new BillingGooglePlay.BillingGooglePlayListener() {
                @Override
                public void onCompletionPurchase(String sku){
                    if (!func_successful.isEmpty()) {
                        Intent intent = new Intent("MainExecJavaScript");
                        intent.putExtra("jscript", func_successful);
                        // send broadcast
                        main.sendBroadcast(intent);
                    }
                }

                @Override
                public void onRejectedPurchase(String sku, String message){
                    if (!func_failed.isEmpty()) {
                        Intent intent = new Intent("MainExecJavaScript");
                        intent.putExtra("jscript", func_failed);
                        // send broadcast
                        main.sendBroadcast(intent);
                    }
                }
            });

            // %1$d is a Java format placeholder for an integer status value.
            billing.purchaseDetail = "{\"typeId\":1,\"firmaNo\":"+main.firmaNo+",\"status\":%1$d}";
            billing.purchaseUrl = main.C_2.base_host + "/Purchase/Billing?ida="+main.idAccount;
            // The product details are passed as a JSON string with every field written as a quoted
            // string.
            billing.launch(main, stokaCode, "{\"topicId\":\""+topicId+"\",\"stokaNam\":\""+stokaNam+"\",\"stokaPrice\":\""+stokaPrice+"\",\"stokaCode\":\""+stokaCode+"\",\"stokaDays\":\""+stokaDays+"\"}");

            // Success here means only that the purchase flow was launched; the outcome arrives
            // later through the listener.
            return "{\"return\":0}";
        }
        catch(Exception e)
        {
            // Any exception from setup or launch is reported as return 3 together with its
            // message.
            return "{\"return\":3,\"messages\":\""+e.getMessage()+"\"}";
        }
    }
}
