/*
 * Logs the user in against a remote activation endpoint and turns its '#'-delimited reply into the
 * global license state and proxy list. HttpTask runs one HTTP GET off the main thread, either for
 * login or for an IP check, and hands the body to processResult or processIp on the activity. The
 * activity holds the running task in httpTask so that onDestroy can cancel it. processResult
 * stores the parsed fields in Global, persists them with writeSettings, and then calls
 * processSuccess, or sends error replies to processError, which picks a dialog by error token.
 * showDisconnectDlg stops the service with a pending action, and onStateChanged runs that action
 * once the state reaches 4.
 */
package com.garvaza.myiphide;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

public abstract class BaseLoginActivity extends BaseActivity {
    /**
     * When true, processSuccess opens IPListActivity after a reply that carried #realip.
     */
    protected boolean goListAfterSuccess = false;
    /**
     * When true, processSuccess calls prepareStartService on success, and the error path and the
     * network dialog's "no" button call cancelStart instead.
     */
    protected boolean startServiceAfterSuccess = false;

    /**
     * One-shot request task. It holds the activity only through a WeakReference, and every
     * callback checks for a null or finishing activity before touching it.
     */
    protected static class HttpTask extends AsyncTask<Void, Void, String> {
        private final String mEmail;
        private final String mPassword;
        private int mode;
        /**
         * Kept as a field so onCancelled can disconnect a connection that is still open. It is set
         * back to null after each disconnect so that it is never disconnected twice.
         */
        HttpURLConnection urlConnection = null;
        private WeakReference<BaseLoginActivity> activityReference;
        final static int MODE_LOGIN = 0;
        final static int MODE_CHECK_IP = 1;


        /**
         * IP-check constructor: blank credentials, and doInBackground fetches Global.checkIpUrl.
         */
        HttpTask(BaseLoginActivity context) {
            mEmail = "";
            mPassword = "";
            mode = MODE_CHECK_IP;
            activityReference = new WeakReference<BaseLoginActivity>(context);
        }

        /**
         * Login constructor: doInBackground builds the activation URL from these credentials and
         * the device id.
         */
        HttpTask(String email, String password, BaseLoginActivity context) {
            mEmail = email;
            mPassword = password;
            mode = MODE_LOGIN;
            activityReference = new WeakReference<BaseLoginActivity>(context);
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = "";
            String url = "";
            if(mode == MODE_LOGIN) {
                // Request code: the last six characters of the md5 of device id, email and
                // password wrapped in fixed salts. For a 32-character digest, begin is 26 and
                // characters 26 to 31 are kept. On a shorter digest, begin is clamped to 0 so the
                // whole string is used.
                String hash = Utils.md5(Global.deviceId + "<CODE_SALT_1>" + mEmail + mPassword + "<CODE_SALT_2>");
                int begin = hash.length() - 6;
                if(begin < 0)
                    begin = 0;
                hash = hash.substring(begin);
                // Default host. The two checks below may replace it, and the second check runs
                // last, so it wins when both match.
                String site = "https://api.proxyvendor.example";
                try {
                    // Resolves the app's host name, and switches to that host only if the address
                    // matches one of the listed values. Any lookup error is swallowed and leaves
                    // the default host.
                    InetAddress address = InetAddress.getByName("www.hideapp.example");
                    String ip = address.getHostAddress();
                    if(ip.startsWith("203.0.113.10") ||
                            ip.startsWith("203.0.113.20") ||
                            ip.equals("203.0.113.94")) {
                        site = "https://www.hideapp.example";
                    }
                } catch (Exception e) {
                }

                // Listed device ids, or emails in the listed domains, are sent to a third host
                // whatever the DNS check chose.
                if(Arrays.asList(new String[]{"694857", "845f38"}).contains(Global.deviceId) ||
                        mEmail.endsWith("@proxyvendor.example") ||
                        mEmail.endsWith("@proxyshop.example")
                )
                    site="https://edge.proxyvendor.example";

                // The activity is needed for package info. Without it the task returns an empty
                // body, and onPostExecute makes the same check and drops it.
                BaseLoginActivity activity = activityReference.get();
                if(null == activity || activity.isFinishing())
                    return "";
                PackageManager manager = activity.getPackageManager();
                PackageInfo info  = null;
                try {
                    info = manager.getPackageInfo(
                            activity.getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // Fallback values, used when the package lookup throws and info stays null.
                String versionName = "1.0.0";
                String versionCode = "1001";
                if(null != info) {
                    versionName = info.versionName;
                    versionCode = String.valueOf(info.versionCode);
                }
                String b = versionName + "." + versionCode;

                // Email is encoded with '@' left literal, and the password is fully encoded. The
                // version, device id and hash go in unencoded.
                url = site + "/activate.php?b=" + b + "&v=134&os=android&email=" + Uri.encode(mEmail, "@") + "&pw=" + Uri.encode(mPassword) + "&id=" + Global.deviceId + "&code=" + hash;
                // Adds the current proxy's address and name, unencoded, whenever a proxy is
                // active.
                if(null != Global.g_active_proxy)
                    url += "&proxyip=" + Global.g_active_proxy.m_proxy_ip + "&server=" + Global.g_active_proxy.m_name;
            } else if(MODE_CHECK_IP == mode) {
                url = Global.checkIpUrl;
            }

            try {
                urlConnection = (HttpURLConnection) new URL(url).openConnection();
                // Login uses 20-second connect and read timeouts. The IP check then overrides them
                // with 10 seconds, so these calls must stay in this order.
                urlConnection.setConnectTimeout(20000);
                urlConnection.setReadTimeout(20000);
                if(MODE_CHECK_IP == mode) {
                    urlConnection.setConnectTimeout(10000);
                    urlConnection.setReadTimeout(10000);
                }
                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder sb = new StringBuilder();

                String line;
                // readLine strips line terminators, so the lines are joined with no separator and
                // the body holds no newline characters.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                // Any exception skips this assignment and leaves the result empty. processResult
                // treats an empty body as a timeout because it has neither #realip nor #error.
                result = sb.toString();
            } catch (Exception e) {
            } finally {
                // Runs on success and on failure alike. Nulling the field keeps onCancelled from
                // disconnecting again.
                if(null != urlConnection) {
                    urlConnection.disconnect();
                    urlConnection = null;
                }
            }
            return result;
        }

        /**
         * Runs on the main thread. It clears httpTask so a new request can be started, hides
         * progress, and then dispatches the body by mode.
         */
        @Override
        protected void onPostExecute(final String result) {
            BaseLoginActivity activity = activityReference.get();
            if(null == activity || activity.isFinishing())
                return ;
            activity.httpTask = null;
            activity.showProgress(false);
            if(mode == MODE_LOGIN) {
                activity.processResult(result);
            } else if(MODE_CHECK_IP == mode) {
                activity.processIp(result);
            }
        }

        /**
         * Runs instead of onPostExecute after cancel(). It clears httpTask, closes any connection
         * still open and hides progress, unless the activity is already gone or finishing.
         */
        @Override
        protected void onCancelled() {
            BaseLoginActivity activity = activityReference.get();
            if(null == activity || activity.isFinishing())
                return ;
            activity.httpTask = null;
            if(null != urlConnection) {
                urlConnection.disconnect();
                urlConnection = null;
            }
            activity.showProgress(false);
        }
    }

    /**
     * The in-flight request. The task clears it itself when it completes or is cancelled.
     */
    protected HttpTask httpTask = null;
    /**
     * Action name stored by showDisconnectDlg. onStateChanged consumes it and resets it to empty
     * when the state becomes 4.
     */
    private String mAction = "";

    /**
     * Called by the OK button of the network-error dialog to repeat the failed request.
     */
    protected abstract void tryAgain();

    /**
     * Returns false straight away while this app's own service runs. Otherwise it reports true for
     * the first interface that is up and has tun, ppp or pptp in its name. Down interfaces get an
     * empty name and never match. A SocketException ends the scan with false.
     */
    protected boolean isRunningOtherVpn() {
        if (isServiceRunning()) {
            return false;
        }

        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String iface = "";
                if (intf.isUp()) {
                    iface = intf.getName();
                }
                if (iface.contains("tun") || iface.contains("ppp") || iface.contains("pptp")) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Empty default hooks. onStateChanged calls order, logout, testProxyList, refresh,
     * updateProxyList and attemptLogin according to the pending action.
     */
    protected void order() {

    }

    protected void logout() {

    }

    /**
     * Receives the IP-check body from HttpTask, which is empty when the request failed. The
     * default ignores it.
     */
    protected void processIp(String result) {

    }

    protected void testProxyList() {

    }

    protected void refresh() {

    }

    protected void updateProxyList() {

    }

    protected void attemptLogin() {

    }

    /**
     * HttpTask calls this with false when it completes or is cancelled. The default does nothing.
     */
    protected void showProgress(final boolean showProgress) {
    }

    /**
     * Email for which the user already followed the signup link. A later #noemail for the same
     * email shows the confirmation-link message instead of the signup prompt.
     */
    private String signedup = "";

    /**
     * Non-cancelable yes/no prompt where "yes" opens the given URL through goToUrl. It does
     * nothing if the activity is finishing.
     */
    private void askToSurf(String dlgText, final String url) {
        if(isFinishing())
            return;
        dlg = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(dlgText)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        goToUrl(url);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create();
        dlg.show();
    }

    /**
     * Non-cancelable yes/no prompt where "yes" opens PricingActivity.
     */
    private void askToBuy(String dlgText) {
        dlg = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(dlgText)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(BaseLoginActivity.this, PricingActivity.class);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create();
        dlg.show();
    }

    /**
     * Tests the error tokens in a fixed order and the first match wins. A reply holding both
     * #suspend and #expired therefore shows only the suspension dialog.
     */
    protected void processError(String result) {
        if(result.contains("#suspend")) {
            // Clears the cached proxy list, reloads and persists it before the dialog appears. The
            // dialog's OK then finishes the activity.
            Global.g_proxyListText = "";
            Global.g_reload_time = Calendar.getInstance();
            Global.loadProxyList();
            writeSettings();

            String dlgText = getString(R.string.error_suspend);
            dlg = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage(dlgText)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            finish();
                        }
                    }).create();
            dlg.show();
        } else if(result.contains("#abuse_country")) {
            Global.g_proxyListText = "";
            Global.g_reload_time = Calendar.getInstance();
            Global.loadProxyList();
            writeSettings();

            // For "#abuse_country=XX#", begin moves past the '=' and end is the next '#' found
            // from begin+1, giving "XX". A bare "#abuse_country" leaves the country empty in the
            // message.
            int begin = result.indexOf("#abuse_country=");
            String country = "";
            if(-1 != begin) {
                begin += "#abuse_country=".length();
                int end = result.indexOf("#", begin + 1);
                country = result.substring(begin, end);
            }
            // The literal "123456" in the resource text marks where the country goes.
            String dlgText = getString(R.string.country_unavailable).replace("123456", country);
            dlg = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage(dlgText)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            finish();
                        }
                    }).create();
            dlg.show();
        } else if(result.contains("#password")) {
            // The same "123456" placeholder takes the stored password here.
            String dlgText = getString(R.string.error_wrong_pass).replace("123456", Global.g_password);
            showError(dlgText);
        } else if(result.contains("#noemail")) {
            // A second #noemail for an email whose signup link was already opened only reminds the
            // user about the confirmation link.
            if(signedup.equals(Global.g_email)) {
                String dlgText = getString(R.string.confirmation_link).replace("your@email.com", Global.g_email);
                showError(dlgText);
            } else {
                clearUsername();
                String dlgText = getString(R.string.error_no_email).replace("your@email.com", Global.g_email);
                final String url = "https://hideapp.example/signup.php?action=signup&email=" + Uri.encode(Global.g_email, "@");
                dlg = new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setMessage(dlgText)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                // Recorded before leaving for the signup page so that the next
                                // #noemail for this email takes the confirmation branch.
                                signedup = Global.g_email;
                                goToUrl(url);
                            }
                        }).create();
                dlg.show();
            }
        } else if(result.contains("#ipbound")) {
            // "#ipbound=old#" gives the email already bound to this address. It is named in the
            // message and used for the signup link below.
            int begin = result.indexOf("#ipbound=");
            String ipbound = "";
            String oldEmail = "";
            if(-1 != begin) {
                begin += "#ipbound=".length();
                int end = result.indexOf("#", begin + 1);
                oldEmail = result.substring(begin, end);
                ipbound = getString(R.string.error_another_account) + " " + oldEmail + ". ";
            }
            // The support hint is appended even when no bound email was parsed.
            ipbound += getString(R.string.contact_support) + "\n\n";
            String dlgText = "";
            boolean liked = false;
            // With "#liked=yes" the two-day offer is withheld and only askToBuy is shown.
            // Otherwise "yes" opens signup for the bound email and "no" offers a purchase.
            if(-1 != result.indexOf("#liked=yes")) {
                dlgText = ipbound + getString(R.string.no_2days) + " " + getString(R.string.ask_buy_service);
                liked = true;
            } else
                dlgText = ipbound + getString(R.string.add_2days);
            if(false == liked) {
                final String boundEmail = oldEmail;
                // Unlike most dialogs here, this one stays cancelable by back press.
                dlg = new AlertDialog.Builder(this)
                        .setMessage(dlgText)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                goToUrl("https://hideapp.example/signup.php?action=signup&email=" + Uri.encode(boundEmail, "@"));
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String dlgText = getString(R.string.ask_buy_service);
                                askToBuy(dlgText);
                            }
                        })
                        .create();
                dlg.show();
            } else
                askToBuy(dlgText);
        } else if(result.contains("#expired")) {
            // "#expired=date#" takes the paid-expiry path with a renewal link. A bare "#expired"
            // takes the trial-expiry path below.
            int begin = result.indexOf("#expired=");
            String endDate = "";
            if(-1 != begin) {
                begin += "#expired=".length();
                int end = result.indexOf("#", begin + 1);
                endDate = result.substring(begin, end);
                // The literal date in the resource string is the placeholder replaced by the
                // parsed end date.
                String dlgText = getString(R.string.error_expired).replace("2014-06-26", endDate) + "\n\n";
                dlgText += getString(R.string.ask_renew);
                // The renewal link carries the first six characters of the md5 of email, password
                // and a fixed salt.
                String hash = Utils.md5(Global.g_email + Global.g_password + "<LOGIN_HASH_SALT>");
                hash = hash.substring(0, 6);
                askToSurf(dlgText,
                        "https://my.proxyvendor.example/?action=Login&email=" + Uri.encode(Global.g_email, "@") + "&psw=" + Uri.encode(Global.g_password) + "&hash=" + hash);
            } else {
                boolean liked = false;
                String myDlgText = getString(R.string.error_trial_expired);
                // Same "#liked=yes" rule as the ipbound branch, but signup uses the current email.
                if(-1 != result.indexOf("#liked=yes")) {
                    myDlgText = myDlgText + getString(R.string.no_2days) + " " + getString(R.string.ask_buy_service);
                    liked = true;
                } else
                    myDlgText = myDlgText + getString(R.string.ask_add_2days);
                if(false == liked) {
                    dlg = new AlertDialog.Builder(this)
                            .setMessage(myDlgText)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    goToUrl("https://hideapp.example/signup.php?action=signup&email=" + Uri.encode(Global.g_email, "@"));
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    String dlgText = getString(R.string.ask_buy_service);
                                    askToBuy(dlgText);
                                }
                            })
                            .create();
                    dlg.show();
                } else
                    askToBuy(myDlgText);
            }
        } else if(result.contains("#version")) {
            // Outdated client: offers to open the download page.
            String dlgText = getString(R.string.ask_update);
            askToSurf(dlgText,
                    "https://hideapp.example/download/");
        } else {
            // Fallback for an #error reply that carries none of the known tokens. OK also clears
            // the password through showError.
            String dlgText = getString(R.string.error_unknown);
            showError(dlgText);
        }
    }

    protected void clearUsername() {

    }

    protected void clearPass() {

    }

    /**
     * cancel(false) lets doInBackground finish but routes the task to onCancelled instead of
     * onPostExecute. Any open dialog is cancelled before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        if (httpTask != null) {
            httpTask.cancel(false);
        }
        if (null != dlg) {
            dlg.cancel();
        }
        super.onDestroy();
    }

    // overlapping occurrences are counted as well
    protected int countString(String text, String token) {
        // Each hit restarts the search one character after its start. For text "aaa" and token
        // "aa", hits at 0 and 1 give 2.
        int lastIndex = 0;
        int count = 0;

        while (-1 != lastIndex) {
            lastIndex = text.indexOf(token, lastIndex);

            if (-1 != lastIndex) {
                count++;
                lastIndex += 1;
            }
        }
        return count;
    }

    /**
     * A reply with "#realip=" counts as a login, one with "#error" as a rejected login, and
     * anything else, including an empty body, as a network failure.
     */
    protected void processResult(String result) {
        int proxy_count = countString(result, "#proxy=");
        int error_count = countString(result, "#error#");
        // With proxies present or more than one "#error#", a trial error block is stripped.
        // Without the shared-noemail marker, everything through the first newline is dropped;
        // indexOf gives -1 when there is none, so substring(0) keeps the whole text. With the
        // marker, only that marker line is removed.
        if((proxy_count > 0 || error_count > 1) &&
                result.contains("#error#type=trial#")) {
            if(-1 == result.indexOf("#error#type=shared#noemail"))
                result = result.substring(result.indexOf("\n") + 1);
            else {
                result = result.replace("#error#type=shared#noemail\n", "");
            }
        }
        int index = result.indexOf("#realip=");
        if (-1 != index) {
            index += "#realip=".length();
            // Each value runs from just after "key=" to the next '#'. Here the search for '#'
            // starts one character later.
            int end = result.indexOf("#", index + 1);
            Global.g_realIP = result.substring(index, end);

            // Country is optional. When present, Global.g_real_country is updated.
            index = result.indexOf("#user_country=");
            String country_code = "";
            if (-1 != index) {
                index += "#user_country=".length();
                end = result.indexOf("#", index);
                country_code = result.substring(index, end);
                Global.g_real_country = country_code;
            }
            // The raw type stays in license_type and goes into each proxy row, while
            // Global.g_license_type gets a normalized value. "shared", for example, becomes "paid"
            // globally but stays "shared" in the rows.
            String license_type = "trial";
            index = result.indexOf("#type=");
            if (-1 != index) {
                index += "#type=".length();
                end = result.indexOf("#", index);
                license_type = result.substring(index, end);
            }
            // Reset first so that any type outside the switch, and "bonus", ends up as "trial".
            Global.g_license_type = "trial";
            switch (license_type) {
                case "paid":
                case "trial":
                case "vip1":
                case "vip2":
                case "vip3":
                    Global.g_license_type = license_type;
                    break;
                case "shared":
                case "exclusive":
                    Global.g_license_type = "paid";
                    break;
                case "bonus":
                    Global.g_license_type = "trial";
                    break;
            }
            // Premium is derived again on each login: true only for paid, vip1, vip2 and vip3.
            Global.g_premium = false;
            if(Global.g_license_type.equals("paid")
                    || Global.g_license_type.equals("vip1")
                    || Global.g_license_type.equals("vip2")
                    || Global.g_license_type.equals("vip3")
                    )
                Global.g_premium = true;

            // "#end=" and "#logout=" are searched from the previous end, so the server must send
            // them after the fields parsed above.
            index = result.indexOf("#end=", end);
            index += "#end=".length();
            end = result.indexOf("#", index);
            Global.g_endDate = result.substring(index, end);

            index = result.indexOf("#logout=", end);
            index += "#logout=".length();
            end = result.indexOf("#", index);
            String logout_devices = result.substring(index, end);

            Global.g_proxyListText = "";
            StringBuilder text = new StringBuilder();

            String proxy_ip = "";
            String name = "";
            String proxy_country = "";
            String speed = "";
            String proxy_online = "0";
            String isFree = "0";
            // the first proxy entry is searched from the start of the response
            int next = 0;
            // Runs proxy_count times. Each pass reads proxy, proxy_country, name, speed and an
            // optional free field, each searched after the previous field's end. next then moves
            // to the last end so the following pass finds the next "#proxy=".
            for (int i = 0; i < proxy_count; i++) {
                index = result.indexOf("#proxy=", next);
                index += "#proxy=".length();
                end = result.indexOf("#", index);
                proxy_ip = result.substring(index, end);


                index = result.indexOf("#proxy_country=", end);
                index += "#proxy_country=".length();
                end = result.indexOf("#", index);
                proxy_country = result.substring(index, end);

                index = result.indexOf("#name=", end);
                index += "#name=".length();
                end = result.indexOf("#", index);
                name = result.substring(index, end);

                index = result.indexOf("#speed=", end);
                index += "#speed=".length();
                end = result.indexOf("#", index);
                speed = result.substring(index, end);
                // Speed flag: "1" for "slow", "0" for any other value.
                if (speed.equals("slow")) {
                    speed = "1";
                } else
                    speed = "0";

                // Free flag: "1" for "yes", and "0" for any other value or when no "#free="
                // follows.
                index = result.indexOf("#free=", end);
                if (-1 != index) {
                    index += "#free=".length();
                    end = result.indexOf("#", index);
                    isFree = result.substring(index, end);
                    if (isFree.equals("yes"))
                        isFree = "1";
                    else
                        isFree = "0";
                } else
                    isFree = "0";
                next = end;
                // Row layout is ip#type#country#end##name#online#speed#free, with online always
                // "0". Type shared, country DE, end E, name N, speed slow and free yes give
                // "ip#shared#DE#E##N#0#1#1".
                text.append(proxy_ip + "#" + license_type + "#" + proxy_country + "#" + Global.g_endDate + "##" + name + "#" + proxy_online + "#" + speed + "#" + isFree + "\n");
            }
            Global.g_proxyListText = text.toString();
            // Stamps the reload time, rebuilds the parsed list from the new text and persists
            // everything before telling the user.
            Global.g_reload_time = Calendar.getInstance();
            Global.loadProxyList();
            writeSettings();

            String dlgText = getString(R.string.activated_device) + " " + getString(R.string.title_end_date) + ": " + Global.g_endDate;
            // No devices were logged out, so a toast is enough and success follows at once.
            if (logout_devices.equals("")) {
                Toast.makeText(this, dlgText, Toast.LENGTH_LONG).show();
                processSuccess();
            } else {
                // A list "A, B" becomes "> A" and "> B" on separate lines under the kick-off
                // notice.
                logout_devices = logout_devices.replace(", ", "\n> ");
                dlgText += "\n\n" + getString(R.string.kickoff_device) + "\n> " + logout_devices;
                // Device limit is 2 by default, and 10, 20 or 30 for vip1 to vip3. The replace
                // swaps every '2' in the resource text for that count.
                String maxCount = "2";
                switch (Global.g_license_type) {
                    case "vip1":
                        maxCount = "10";
                        break;
                    case "vip2":
                        maxCount = "20";
                        break;
                    case "vip3":
                        maxCount = "30";
                        break;
                }
                dlgText += "\n\n" + getString(R.string.device_limit).replace("2", maxCount);

                // While finishing, no dialog is shown and success runs directly. Otherwise "yes"
                // opens the VIP page and "no" continues with processSuccess.
                if (false == isFinishing()) {
                    dlg = new AlertDialog.Builder(this)
                            .setCancelable(false)
                            .setMessage(dlgText)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    goToUrl("https://hideapp.example/vip.html");
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                    processSuccess();
                                }
                            }).create();
                    dlg.show();
                } else
                    processSuccess();
            }
        } else if (result.contains("#error")) {
            // A rejected login empties the proxy list and the proxy credentials and persists that
            // before any pending service start is cancelled and the error dialog appears.
            Global.g_proxyListText = "";
            Global.g_proxy_auth = "";
            Global.g_reload_time = Calendar.getInstance();
            Global.loadProxyList();
            writeSettings();

            if (startServiceAfterSuccess)
                cancelStart();

            processError(result);
        } else {
            // Reached for empty or unrecognised replies. The dialog offers a retry through
            // tryAgain.
            String dlgText = getString(R.string.error_timeout);
            showNetworkError(dlgText);
        }
    }

    /**
     * Runs only after a reply carrying #realip. It may open the proxy list, start the service,
     * both, or neither, depending on the two flags.
     */
    private void processSuccess() {
        if (goListAfterSuccess) {
            Intent intent = new Intent(this, IPListActivity.class);
            intent.putExtra("from", "Login");
            startActivity(intent);
        }
        if (startServiceAfterSuccess == true)
            prepareStartService();
    }

    /**
     * Non-cancelable notice whose OK clears the password field through clearPass.
     */
    protected void showError(String dlgText) {
        dlg = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(dlgText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        clearPass();
                    }
                }).create();
        dlg.show();
    }

    /**
     * OK retries. "No" cancels a pending service start and, when no proxies are loaded (null or
     * empty list), finishes and ends the whole process.
     */
    protected void showNetworkError(String dlgText) {
        dlg = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(dlgText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        tryAgain();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        if (startServiceAfterSuccess)
                            cancelStart();
                        if (null == Global.g_proxies_all || Global.g_proxies_all.isEmpty()) {
                            finish();
                            java.lang.System.exit(0);
                        }
                    }
                }).create();
        dlg.show();
    }

    @Override
    void onStateChanged(final int newState, String message) {
        // The work is posted to the handler so that state and mAction are only changed inside the
        // posted runnable.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Only real transitions count. A repeated report of the same state never runs the
                // pending action twice.
                if (state != newState) {
                    state = newState;

                    if (4 == state) {
                        switch (mAction) {
                            case "LOGIN":
                                attemptLogin();
                                break;
                            case "UPDATE":
                                updateProxyList();
                                break;
                            case "TEST":
                                testProxyList();
                                break;
                            case "LOGOUT":
                                logout();
                                break;
                            case "REFRESH":
                                refresh();
                                break;
                            case "ORDER":
                                order();
                                break;
                        }
                        // Cleared after dispatch, so each stored action runs at most once. An
                        // unknown or empty action does nothing.
                        mAction = "";
                    }
                }
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // This is called when the Home (Up) button is pressed
                // in the action bar.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing unless the service is running. "Yes" stores the action, clears the enabled flag
     * and stops the service, and onStateChanged runs the action once the state becomes 4.
     */
    protected void showDisconnectDlg(final String action) {
        if (!isServiceRunning())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(getString(R.string.login_disconnect_first))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mAction = action;
                        Global.g_is_enabled = 0;
                        serviceStop();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
        // For ORDER the dialog becomes cancelable and gets its own message, and its "no" button is
        // replaced so that declining still calls order without disconnecting.
        if (action.equals("ORDER")) {
            builder.setCancelable(true)
                    .setMessage(R.string.turn_off_for_order)
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            order();
                        }
                    });
        }
        dlg = builder.create();
        dlg.show();
    }
}
