/*
 * Builds one app-wide configuration holder. Static fields hold tab labels, icons, load flags and
 * the polling period that Alarm uses as its repeat interval. Each instance picks a server family
 * from the package name given to the constructor and fills in the scheme prefixes, host URLs,
 * code-base archive name and the https and debug flags. Callers read these public fields after
 * construction; nothing in the class changes them afterwards.
 */
package com.talnonix.c;

import android.graphics.drawable.Drawable;

import com.talnonix.infea.MainActivity;

public class C {
    /**
     * Repeat interval in milliseconds, because Alarm passes it to AlarmManager.setRepeating: 5000
     * means the alarm fires every 5 seconds.
     */
    public static int check_period = 5000;
    public static String StartupUrl = "none";
    public static String version = "0.17";
    public static final String company_name = "Examplesoft";
    public static final String android_app_type = "1";
    public static int main_host_index = 1;
    /**
     * Never assigned in this class, so it stays 0 unless other code sets it.
     */
    public static int event_list_host_index;
    public static int event_review_host_index;
    public static String[] tabs = new String[]{
            "...",
            "...",
            "...",
            "..."
    };
    public static Drawable[] tab_icons = new Drawable[4];

    public static String no_network_connection = "Няма връзка със сървъра.";


    /**
     * Holds five flags, one more than the four tabs and tab icons above.
     */
    public static boolean[] tabs_loaded = new boolean[]{false, false, false, false, false};
    public static String eventTypeName = " Известие";

    /**
     * Built at the end of the constructor, so it is null until construction finishes.
     */
    public String[] hosts;
    public String appLogin = "none";
    public String code_base_file_name = null;
    public boolean use_https;
    public boolean debug_mode;
    public String prefix;
    public String prefixJS;
    public String base_host;
    public String ping_host;
    public String login_host;
    public String check_host;
    public String fblogin_host;
    public String javaSrv_host;
    public String app_codebase_host;
    private MainActivity M;

    /**
     * Chooses every host URL from the package name. A name that matches no branch leaves prefix,
     * prefixJS and all host fields null (the tab hosts then start with "null") and use_https false.
     */
    public C(String packageName) {
        // The "-dev" suffix is checked before any exact name. A name such as "infea-dev" therefore
        // takes this branch and never reaches the production "infea" branch below.
        if (packageName.endsWith("-dev") == true) {
            // Each branch must set prefix and prefixJS before building the host strings, because
            // those strings are concatenated from them at assignment time; the default tab hosts
            // are built after the branches for the same reason.
            prefix = "http://dev.";
            prefixJS = "http://devjs.";

            use_https = false;
            debug_mode = true;
            // Default archive name for dev builds; the two checks below replace it for "infea-dev"
            // and "followme-dev".
            code_base_file_name ="code_apps_android.zip";
            if(packageName.equals("infea-dev")) {
                code_base_file_name ="code_infea_android.zip";
            }
            else if(packageName.equals("followme-dev")) {
                code_base_file_name ="code_followme_android.zip";
            }
            base_host = prefix + "site-one.example";
            // Here ping_host is a bare host name without a scheme, whereas the infea, followme and
            // ipocket branches set a full https URL with a /Public/Ping path.
            ping_host = "dev.site-one.example";
            login_host = prefix + "site-one.example/Api/Authentication/Login";
            check_host = prefix + "site-one.example/Api/Event/Next";
            fblogin_host = prefix + "site-one.example/Api/Authentication/FacebookLogin";

            javaSrv_host = prefixJS + "site-one.example/is";
            app_codebase_host = prefix + "site-one.example/UserFiles/files/apps/";

        } else if (packageName.equals("infea") == true) {
            prefix = "https://www.";
            prefixJS = "https://js.";

            use_https = true;
            debug_mode = false;
            code_base_file_name ="code_infea_android.zip";
            base_host = prefix + "site-one.example";
            ping_host = prefix + "site-one.example/Public/Ping";
            login_host = prefix + "site-one.example/Api/Authentication/Login";
            check_host = prefix + "site-one.example/Api/Event/Next";
            fblogin_host = prefix + "site-one.example/Api/Authentication/FacebookLogin";

            javaSrv_host = prefixJS + "site-one.example/is";
            app_codebase_host = prefix + "site-one.example/UserFiles/files/apps/";

        } else if (packageName.equals("followme") == true) {
            prefix = "https://www.";
            prefixJS = "https://js.";

            use_https = true;
            debug_mode = false;
            code_base_file_name ="code_followme_android.zip";
            base_host = prefix + "site-three.example";
            ping_host = prefix + "site-three.example/Public/Ping";
            login_host = prefix + "site-three.example/Api/Authentication/Login";
            check_host = prefix + "site-three.example/Api/Event/Next";
            fblogin_host = prefix + "site-three.example/Api/Authentication/FacebookLogin";

            javaSrv_host = prefix + "site-three.example/is";
            app_codebase_host = prefix + "site-three.example/UserFiles/files/apps/";
        } else if (packageName.equals("ipocket") == true) {
            prefix = "https://www.";
            prefixJS = "https://js.";

            use_https = true;
            debug_mode = false;
            // Uses the same archive name as the followme branch.
            code_base_file_name ="code_followme_android.zip";
            base_host = prefix + "site-two.example";
            ping_host = prefix + "site-two.example/Public/Ping";
            login_host = prefix + "site-two.example/Api/Authentication/Login";
            check_host = prefix + "site-two.example/Api/Event/Next";
            fblogin_host = prefix + "site-two.example/Api/Authentication/FacebookLogin";

            javaSrv_host = prefix + "site-two.example/is";
            app_codebase_host = prefix + "site-two.example/UserFiles/files/apps/";
        } else if (packageName.equals("firmeno") == true) {
            prefix = "https://www.";
            prefixJS = "https://js.";

            use_https = true;
            debug_mode = false;
            code_base_file_name ="code_apps_android.zip";
            base_host = prefix + "site-three.example";
            // A bare host name, like in the dev branch, not a URL.
            ping_host = "www.site-three.example";
            login_host = prefix + "site-three.example/Api/Authentication/Login";
            check_host = prefix + "site-three.example/Api/Event/Next";
            fblogin_host = prefix + "site-three.example/Api/Authentication/FacebookLogin";

            javaSrv_host = prefix + "site-three.example/is";
            app_codebase_host = prefix + "site-three.example/UserFiles/files/apps/";

        }
        // The four tab URLs always point at site-one and take only the prefix from the chosen
        // branch. For "followme", base_host is site-three while these entries stay on site-one.
        this.hosts = new String[]{prefix + "site-one.example/m/Events/Index/", prefix + "site-one.example/m/Events/Feed/", prefix + "site-one.example/m/WishList/Index/", prefix + "site-one.example/m/Profile/Index/"};
    }

}
