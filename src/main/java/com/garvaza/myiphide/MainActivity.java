/*
 * Main screen that starts and stops the connection service and mirrors its progress in the shared
 * g_is_enabled value, which updateUI maps to labels, colours and animation (0 idle, 1 preparing, 2
 * connecting, 3 connected). A tap runs mainStartService, then trulyStartService, then
 * prepareStartService. The service reports numeric states to onStateChanged; state 2 starts
 * checkIp, and after a delay processIp either marks the link connected or falls back to activation
 * or a new start. The doActivate and doRestart flags carry a pending action across a stop, and
 * state 4 reads them. Once per process, onCreate runs reset to kill leftover helpers and copy
 * native assets.
 */
package com.garvaza.myiphide;

import static com.garvaza.myiphide.Global.*;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Browser;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.codemybrainsout.ratingdialog.RatingDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardedAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The activity is its own click listener, so one onClick tells the five registered views apart by
 * identity.
 */
public class MainActivity extends BaseLoginActivity implements View.OnClickListener {
    public static final String TAG = "MIH_Main";
    /**
     * Default delay in milliseconds that checkIp waits before calling processIp. setWaitingTime
     * picks it for a non-premium start that is neither a connect start nor a noAdConnection one.
     */
    private static final int WAITING = 8000;

    private ImageButton start;
    private ImageView start_bg;
    private Button checkip;
    private Button connect;
    private TextView mainip;
    private TextView mainloc;
    private TextView mainStatus;
    private ImageView ipFlag;

    private Animation rotation;
    private AlphaAnimation animation;
    private TransitionDrawable start_bg_trans;
    private TransitionDrawable arrow_bg;

    /**
     * Static, so the end-date check runs at most once per process, on the first confirmed
     * connection.
     */
    private static boolean checkedEndDate = false;
    /**
     * Static, so crash recovery runs once per process: a later activity instance may share the
     * process with a live connection whose helpers it must not kill.
     */
    static boolean recovered = false;
    /**
     * When set, the next stopped state (4) starts activation instead of going idle. StopToActivate
     * and tryAgain set it; the disconnect dialog and state 2 clear it.
     */
    private boolean doActivate = false;
    /**
     * Set by a RESTART intent while the service runs, so that state 4 starts the service again and
     * then clears the flag.
     */
    private boolean doRestart = false;
    /**
     * Static count of consecutive failed IP checks. The first failure switches to checkIpUrl2, the
     * second to checkIpUrl3, and the third gives up and resets the count to 0.
     */
    private static int checkIPErrorCounter = 0;
    /**
     * Delay that checkIp waits. setWaitingTime recomputes it before each start.
     */
    private int waitingTime = WAITING;
    private static int adReloadTimes = 0;
    private boolean rewardEarned = false;
    private boolean adForStart = true;
    /**
     * Computed on each start in mainStartService. When setWaitingTime is called with false, true
     * here shortens the non-premium delay from 8000 to 4000 ms.
     */
    private boolean noAdConnection = false;

    /**
     * Kept so that a new rating dialog can first dismiss one that is still showing.
     */
    private RatingDialog ratingDialog = null;

    private View fakeip;
    /**
     * Non-premium delay used when setWaitingTime gets true, which is what the mainStartService
     * start path passes.
     */
    private static final int MIN_WAITING_TIME = 3000;

    //////////////////////////////////////////////////////////

    void reset() {
        // Helpers left over from an earlier run are killed before the asset copy writes files into
        // the same directory. After the copy, each EXECUTABLES entry's .so under Path.app is
        // marked runnable.
        crashRecovery();

        copyAssets(System.getABI());

        for (String name : EXECUTABLES)
            Utils.setExecutable(new File(Path.app + "/" + name + ".so"));
    }

    /**
     * Copies each file listed directly under the asset folder path into Path.files, flattened to
     * its bare name; an empty path means the asset root. If listing throws, files stays null and
     * nothing is copied. A failure on one file is logged and the loop moves on to the next.
     * Example: path "abi" holding "tool.so" opens "abi/tool.so" and writes Path.files +
     * "/tool.so".
     */
    private void copyAssets(String path) {
        AssetManager assetManager = this.getAssets();
        String[] files = null;
        try {
            files = assetManager.list(path);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (null == files)
            return;

        for (String fileName : files) {
            try {
                InputStream in = null;
                // An empty path opens the name directly, because a leading "/" would not match an
                // asset.
                if (path.length() > 0) {
                    in = assetManager.open(path + "/" + fileName);
                } else {
                    in = assetManager.open(fileName);
                }

                OutputStream out = new FileOutputStream(Path.files + "/" + fileName);
                copyFile(in, out);
                in.close();
                out.flush();
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. The streams are left open; the caller
     * closes them.
     */
    private void copyFile(InputStream in, OutputStream out) {
        byte[] buffer = new byte[1024];
        int read;
        // a failed read or write is reported and the copy goes on
        while (true) {
            try {
                read = in.read(buffer);
                if (-1 == read)
                    return;
                out.write(buffer, 0, read);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * After the base class cleans up, this redraws from the current g_is_enabled and shows the
     * not-enabled text.
     */
    @Override
    void cancelStart() {
        super.cancelStart();
        String strstatus = getString(R.string.main_not_enabled);
        updateUI();
        if (mainStatus != null)
            mainStatus.setText(strstatus);
    }

    //////////////////////////////////////////////////////////

    private void updateUI() {
        // Each state sets the connect label and colour and restarts the fade-in on start. States 3
        // and 0 set the rotation's repeat count to 0, so a spin started in states 1 or 2 stops
        // after its current turn. Any other value only re-enables the button.
        if (g_is_enabled == 3) {
            connect.setText(getString(R.string.connected));
            start_bg_trans.startTransition(1000);
            arrow_bg.startTransition(1000);
            start.startAnimation(animation);
            rotation.setRepeatCount(0);

            checkip.setTextColor(getResources().getColor(R.color.green));
            connect.setBackgroundColor(getResources().getColor(R.color.green));
        } else if (g_is_enabled == 0){
            connect.setText(getString(R.string.connect));
            start_bg_trans.resetTransition();
            arrow_bg.resetTransition();
            start.startAnimation(animation);
            rotation.setRepeatCount(0);

            checkip.setTextColor(getResources().getColor(R.color.yellow));
            connect.setBackgroundColor(getResources().getColor(R.color.yellow));
        } else if (g_is_enabled == 2 || g_is_enabled == 1) {
            connect.setText(getString(R.string.main_disconnect));
            start_bg_trans.resetTransition();
            arrow_bg.resetTransition();
            start.startAnimation(animation);
            rotation.setRepeatCount(Animation.INFINITE);
            start_bg.startAnimation(rotation);
        }

        // The button is re-enabled on every call, so only state 1, just below, leaves it disabled.
        // That blocks a second tap while preparing.
        connect.setEnabled(true);

        if (g_is_enabled == 1) {
            connect.setText(R.string.waiting);
            connect.setEnabled(false);
        }
    }

    /**
     * Forces state 2 whatever the current state is, then redraws with the reactivation text.
     */
    private void showWaitingUi() {
        String strstatus = getString(R.string.main_status_reactivate);
        g_is_enabled = 2;
        updateUI();
        if (mainStatus != null)
            mainStatus.setText(strstatus);
    }

    /**
     * Moves only from idle (0) to preparing (1). The 10 s timer still starts on every call;
     * showReadyUI reverts only if the state is still 1, so a state reached in the meantime is
     * kept.
     */
    private void showPrepareUi() {
        if (g_is_enabled == 0) {
            String strstatus = getString(R.string.preparing_service);
            g_is_enabled = 1;
            updateUI();
            if (mainStatus != null)
                mainStatus.setText(strstatus);
        }

        CountDownTimer timer = new CountDownTimer(10000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                Log.d(TAG + "AD", "Rewarded loading timeout.");

                showReadyUI();
            }
        };
        timer.start();
    }

    /**
     * Returns to idle only from state 1, so a timer that fires late cannot undo a connection that
     * has moved on.
     */
    private void showReadyUI() {
        if (g_is_enabled == 1) {
            String strstatus = getString(R.string.main_not_enabled);
            g_is_enabled = 0;
            updateUI();
            if (mainStatus != null)
                mainStatus.setText(strstatus);
        }
    }

    //////////////////////////////////////////////////////////

    void checkIp() {
        // With activation pending, the waiting UI shows first. The timer then passes processIp the
        // literal "ok.", so the success branch runs unless the state has dropped to 0 by then.
        // Each retry from processIp waits waitingTime again.
        if (doActivate)
            showWaitingUi();

        CountDownTimer timer = new CountDownTimer(waitingTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                processIp("ok.");
            }
        };
        timer.start();
    }

    /**
     * A state of 0 means the user disconnected meanwhile, so the result is dropped and the counter
     * reset. An empty result and any text other than "ok." both retry with checkIpUrl2, then
     * checkIpUrl3. On the third failure an empty result shows a dialog, while other text stops the
     * service for reactivation. For example, three empty results in a row take the counter to 1,
     * then 2, then back to 0, and the dialog appears.
     */
    @Override
    protected void processIp(String strResult) {
        boolean status = false;
        String msg;

        if (g_is_enabled == 0) {
            checkIPErrorCounter = 0;
            return;
        }

        if (strResult.isEmpty()) {
            checkIPErrorCounter += 1;
            if (1 == checkIPErrorCounter) {
                checkIpUrl = checkIpUrl2;
                checkIp();
            } else if (2 == checkIPErrorCounter) {
                checkIpUrl = checkIpUrl3;
                checkIp();
            } else {
                checkIPErrorCounter = 0;

                msg = getString(R.string.main_server_down);
                if (noNetwork)
                    msg = getString(R.string.network_unavailable);
                // Skips the dialog while another one is still showing, so dialogs do not stack.
                if (dlg == null || !dlg.isShowing()) {
                    dlg = new AlertDialog.Builder(this)
                            .setCancelable(true)
                            .setMessage(msg)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface d, int which) {
                                    // With no network, OK only closes the dialog; otherwise it
                                    // also opens the IP list.
                                    if (!noNetwork) {
                                        Intent i = new Intent(MainActivity.this, IPListActivity.class);
                                        i.putExtra("from", "Main");
                                        startActivity(i);
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface d, int which) {
                                    d.dismiss();
                                }
                            })
                            .create();
                    dlg.show();
                }
            }
        } else if (!strResult.equals("ok.")) {
            checkIPErrorCounter += 1;
            if (1 == checkIPErrorCounter) {
                checkIpUrl = checkIpUrl2;
                checkIp();
            } else if (2 == checkIPErrorCounter) {
                checkIpUrl = checkIpUrl3;
                checkIp();
            } else {
                checkIPErrorCounter = 0;

                StopToActivate();
            }
            // Returns so that status stays false and the connected branch below is skipped.
            return;
        } else {
            checkIPErrorCounter = 0;
            status = true;
        }

        if (status) {
            // The state is read before isServiceRunning; when the service is not running it
            // chooses between activation and a plain start.
            final int state = getServiceState();
            if (isServiceRunning()) {
                String strstatus = getString(R.string.main_status_enabled);
                g_is_enabled = 3;
                updateUI();
                if (mainStatus != null)
                    mainStatus.setText(strstatus);

                // On the first confirmed connection in the process the end date is checked, which
                // may stop the service again.
                if (!checkedEndDate) {
                    checkedEndDate = true;
                    checkEndDate();
                }

                // One second later the connection is counted and the settings saved.
                // g_connected_times feeds the noAdConnection rule in mainStartService.
                CountDownTimer timer = new CountDownTimer(1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        ++g_connected_times;
                        writeSettings();

                        Log.d(TAG, "connected=" + g_connected_times + ", rating=" + g_rating + ", waiting=" + waitingTime);
                    }
                };
                timer.start();
            } else {
                // 6: the web service refused the account
                if (6 == state)
                    doActivate();
                else
                    mainStartService();
            }
        }
    }

    /**
     * Premium waits 2000 ms. Non-premium waits 3000 ms when connect is true, otherwise 4000 if
     * noAdConnection is set and 8000 if not.
     */
    void setWaitingTime(boolean connect) {
        if (g_premium)
            waitingTime = 2000;
        else
            if (connect)
                waitingTime = MIN_WAITING_TIME;
            else
                waitingTime = noAdConnection ? 4000 : WAITING;
    }

    /**
     * Acts only on a running service. The flag makes the coming stopped state (4) run doActivate
     * instead of going idle.
     */
    void StopToActivate() {
        if (isServiceRunning()) {
            doActivate = true;
            serviceStop();
        }
    }

    /**
     * If the service is still not running after the state refresh, activation starts straight away
     * rather than waiting for a stop.
     */
    @Override
    protected void tryAgain() {
        getServiceState();
        if (!isServiceRunning()) {
            doActivate = true;
            doActivate();
        }
    }

    //////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the menu inflated from menu_main show.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    //////////////////////////////////////////////////////////

    @Override
    protected void onStart() {
        // Re-reads the active proxy and the global state each time the activity becomes visible,
        // so changes made while it was hidden show up.
        super.onStart();
        updateFakeIP();
        updateUI();
    }

    /**
     * Returns null for null or empty input, and also when parsing fails, because parse with a
     * ParsePosition does not throw. Text after a valid date is ignored. The result is midnight UTC
     * of the given day.
     */
    private Date stringToDate(String aDate, String aFormat) {
        if ((null == aDate) || (aDate.isEmpty()))
            return null;

        ParsePosition pos = new ParsePosition(0);
        SimpleDateFormat simpledateformat = new SimpleDateFormat(aFormat, Locale.US);
        simpledateformat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpledateformat.parse(aDate, pos);
    }

    /**
     * The flag is set here too, so a direct call also counts as the once-per-process check.
     * Because endDate is midnight UTC, the account counts as expired from the start of that day.
     */
    private void checkEndDate() {
        checkedEndDate = true;

        Date endDate = stringToDate(g_endDate, "yyyy-MM-dd");
        Date nowDate = new Date();

        // a missing or unreadable end date counts as expired
        boolean expired = (endDate == null) || (nowDate.after(endDate));
        if (expired) {
            StopToActivate();
        }
    }

    //////////////////////////////////////////////////////////

    @Override
    protected void onNewIntent(Intent intent) {
        // Storing the new intent lets onResume read its action instead of the one that first
        // launched the activity.
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * Handles the one-shot RESTART and STOP actions. A missing intent or action returns early,
     * which also skips setUiPremium.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = getIntent();
        if (null == intent)
            return;

        String action = intent.getAction();
        if (action == null)
            return;

        if (action.equals("com.garvaza.myiphide.RESTART")) {
            // A running service is stopped first; doRestart makes state 4 start it again.
            if (isServiceRunning()) {
                doRestart = true;
                serviceStop();
            } else {
                mainStartService();
            }
        }

        if (action.equals("com.garvaza.myiphide.STOP")) {
            serviceStop();
        }

        // The action is overwritten so that a later resume does not repeat the same command.
        intent.setAction("com.garvaza.myiphide.NONE");

        setUiPremium();
    }

    //////////////////////////////////////////////////////////

    private void killBtDialog(String btName, String pckname) {
        // Acts only below Lollipop and only when both names are known. "BitTorrent" in the string
        // resources is replaced with the reported app name, and OK opens that app's settings page.
        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.LOLLIPOP)
            return;

        if ((pckname.isEmpty()) || (btName.isEmpty()))
            return;

        String title = getString(R.string.main_stop_bt).replace("BitTorrent", btName);
        String body = getString(R.string.main_bt_running).replace("BitTorrent", btName);
        body += "\n\n";
        body += getString(R.string.main_bt_kill);
        dlg = new AlertDialog.Builder(MainActivity.this)
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton(getString(R.string.main_understood), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startInstalledAppDetailsActivity(pckname);
                    }
                })
                .create();
        dlg.show();
    }

    /**
     * Opens the details page for the package. If starting it throws, the general application list
     * opens instead.
     */
    private void startInstalledAppDetailsActivity(String pckname) {
        try
        {
            Intent i = new Intent();
            i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.setData(Uri.parse("package:" + pckname));
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(i);
        }
        catch (Exception e)
        {
            Intent i = new Intent();
            i.setAction(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(i);
        }
    }

    //////////////////////////////////////////////////////////

    private void showDisconnectDialog() {
        // Yes sets state 0 before stopping, so a pending processIp returns without acting. It also
        // cancels a pending activation task without interrupting it. No just closes the dialog.
        dlg = new AlertDialog.Builder(this)
                .setMessage(R.string.cancel_connection_query)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        g_is_enabled = 0;

                        if (doActivate) {
                            doActivate = false;
                            if (httpTask != null)
                                httpTask.cancel(false);
                        }

                        serviceStop();

                        adForStart = false;
                        showInterstitial();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        dlg.show();
    }

    /**
     * The work is posted to handler, so state, flags and views change on that handler's thread. A
     * repeated state is ignored, so its side effects such as checkIp do not run twice. Cases that
     * return skip the redraw and status text at the end.
     */
    @Override
    void onStateChanged(final int newState, final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (state == newState)
                    return;

                state = newState;

                String strstatus = "";

                // state codes reported by the service
                switch (state) {
                    // With activation pending, the method returns, so the idle status does not
                    // overwrite the waiting screen.
                    case 3: {
                        g_is_enabled = 0;

                        if (doActivate) {
                            return;
                        }
                        break;
                    }

                    // Marks connecting without redrawing or changing the status text.
                    case 1: {
                        g_is_enabled = 2;
                        return;
                    }

                    // The service is up, so confirmation is left to checkIp and processIp after
                    // the delay.
                    case 2: {
                        g_is_enabled = 2;
                        strstatus = getString(R.string.main_status_reactivate);
                        if (doActivate) {
                            doActivate = false;
                        }
                        checkIp();
                        break;
                    }

                    // Opens the IP check page in a browser and asks the user to log out. The
                    // log-out text replaces the first status text.
                    case 9:{
                        onCheckIP();
                        strstatus = getString(R.string.shouldDisable);

                        if (state == 9) {
                            strstatus = getString(R.string.please_logout);
                            askForLogout();
                        }
                        break;
                    }

                    case 7: {
                        g_is_enabled = 0;

                        // message is expected as "name=:=package". Any other token count leaves both
                        // empty, so killBtDialog shows nothing and the status gets an empty name.
                        String[] tokens = message.split("=:=");
                        String btname = "";
                        String pckname = "";
                        if (2 == tokens.length) {
                            btname = tokens[0];
                            pckname = tokens[1];
                        }

                        strstatus = getString(R.string.main_bt_running).replace("BitTorrent", btname);

                        killBtDialog(btname, pckname);
                        break;
                    }

                    // Refreshes the state and, if the service is not running, starts activation at
                    // once.
                    case 6: {
                        g_is_enabled = 0;
                        tryAgain();
                        return;
                    }

                    case 5: {
                        g_is_enabled = 0;
                        strstatus = getString(R.string.main_need_restart);
                        break;
                    }

                    // Stopped. A pending activation comes first, unless an HttpTask already
                    // exists. A pending restart comes next. Otherwise the app goes idle, with text
                    // that depends on noNetwork.
                    case 4: {
                        if (doActivate) {
                            if (null != httpTask)
                                return;
                            doActivate();
                            return;
                        }

                        if (doRestart) {
                            doRestart = false;
                            mainStartService();
                            return;
                        }

                        if (noNetwork) {
                            g_is_enabled = 0;
                            strstatus = getString(R.string.network_unavailable);
                        } else {
                            g_is_enabled = 0;
                            strstatus = getString(R.string.main_not_enabled);
                        }
                        break;
                    }

                    default:
                        break;
                }

                updateUI();
                if (mainStatus != null)
                    mainStatus.setText(strstatus);
            }
        });
    }

    //////////////////////////////////////////////////////////

    private void askForLogout() {
        // Closes any open dialog so only this one shows; it cannot be cancelled. Yes clears the
        // proxy IP, stops the service, saves and opens login in "NOBACK" mode.
        if (dlg != null && dlg.isShowing())
            dlg.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(R.string.ask_logout);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                g_is_enabled = 0;
                g_proxy_ip = "";
                serviceStop();

                writeSettings();
                Intent i = new Intent(MainActivity.this, LoginActivity.class);
                i.putExtra("MODE", "NOBACK");
                startActivity(i);
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dlg = builder.create();
        dlg.show();
    }

    //////////////////////////////////////////////////////////

    private void doActivate() {
        // show waiting message
        showWaitingUi();

        // autostart when done
        startServiceAfterSuccess = true;

        // After 3 s an HttpTask is started with the stored email and password, unless httpTask is
        // already set. The null check keeps repeated calls from starting a second task.
        CountDownTimer timer = new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (null != httpTask)
                    return;
                httpTask = new HttpTask(g_email, g_password, MainActivity.this);
                httpTask.execute((Void) null);
            }
        };
        timer.start();
    }

    //////////////////////////////////////////////////////////

    private void crashRecovery() {
        //Make sure the pid files exist and are readable
        for (String s : EXECUTABLES) {
            // touch creates a missing pid file, so the read below finds one. An empty or
            // non-numeric file makes parseInt throw; that is logged, and the file is still
            // removed.
            System.exec(String.format(Locale.ENGLISH, "touch %s%s.pid", Path.files + "/", s));
            System.exec(String.format(Locale.ENGLISH, "chmod 666 %s%s.pid", Path.files + "/", s));
        }

        for (String s : EXECUTABLES) {
            try {
                //Read the pid file
                int pid = Integer.parseInt(Utils.readFile(Path.files + "/" + s + ".pid"));

                //Kill it
                System.exec(String.format(Locale.ENGLISH, "kill -9 %d", pid));
                android.os.Process.killProcess(pid);
            } catch (Exception e) {
                Log.e(TAG, "unable to kill " + s);
            }
            //Remove the pid file just to be safe
            System.exec(String.format(Locale.ENGLISH, "rm -f %s%s.pid", Path.files + "/", s));
        }

        //Remove the dns config and make sure the pdnsd cache exists
        System.exec(String.format(Locale.ENGLISH, "rm -f %s/dns.conf", Path.files));
        System.exec(String.format(Locale.ENGLISH, "touch %s/pdnsd.cache", Path.files));
    }

    //////////////////////////////////////////////////////////

    private void updateFakeIP() {
        // With no active proxy, the first one in the list is chosen. A non-premium user on a
        // non-free server gets a blocking dialog that leads to the IP list, and the display is not
        // updated.
        if ((null == g_active_proxy) && (g_proxies_all.size() > 0))
            g_active_proxy = g_proxies_all.get(0);

        if (!g_premium && (null != g_active_proxy) && (!g_active_proxy.m_free)) {
            String msg = getString(R.string.main_server_down);
            dlg = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            d.dismiss();

                            Intent i = new Intent(MainActivity.this, IPListActivity.class);
                            i.putExtra("from", "Main");
                            startActivity(i);
                        }
                    })
                    .create();
            dlg.show();
            return;
        }

        if (null == g_active_proxy)
            return;

        String country_name = g_active_proxy.m_country.toLowerCase();
        // The country code is used as a drawable name. "do" is a Java keyword and cannot be a
        // resource name, so that flag is looked up as "do1".
        country_name = country_name.equals("do") ? "do1" : country_name;
        String resource_name = "@drawable/" + country_name;
        int imageResource = getResources().getIdentifier(resource_name, null, getPackageName());
        // An id of 0 means no drawable with that name exists, so the previous flag stays.
        if (0!=imageResource) {
            Drawable countryFlag = ContextCompat.getDrawable(this, imageResource);
            ipFlag.setImageDrawable(countryFlag);
        }

        String country_name_loc = Utils.get_country_name_by_location(g_active_proxy.m_location);
        String city_name_loc = Utils.get_city_by_location(g_active_proxy.m_location) + " (" + g_active_proxy.m_name.toUpperCase() + ")";
        mainip.setText(country_name_loc);
        mainloc.setText(city_name_loc);
    }

    //////////////////////////////////////////////////////////

    @Override
    protected void onStop() {
        // Stops the spin while hidden; updateUI in onStart starts it again for states 1 and 2.
        super.onStop();

        if (rotation != null)
            rotation.cancel();
    }

    //////////////////////////////////////////////////////////

    void setUiPremium() {
        // Premium comes from the license type: "paid", "vip1", "vip2" or "vip3". The " »" suffix
        // is appended after setText, because setText replaces the whole label.
        g_premium = (g_license_type.equals("paid")) || (g_license_type.equals("vip1")) || (g_license_type.equals("vip2")) || (g_license_type.equals("vip3"));
        if (g_premium) {
            checkip.setText(getString(R.string.check_ip));
            checkip.setText(checkip.getText() + " \u00BB");
        } else {
            checkip.setText(getString(R.string.account_upgrade));
            checkip.setText(checkip.getText() + " \u00BB");
        }

        if (g_premium || isRunningOtherVpn()) {
            if (null != adContainerView)
                adContainerView.setVisibility(View.GONE);
        } else {
            if (null != adContainerView)
                adContainerView.setVisibility(View.GONE);
        }
    }

    //////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are looked up before the network check, because updateUI uses them there. reset
        // runs last, once per process.
        super.onCreate(savedInstanceState);

        // The ads SDK is initialised on every create, but the shared adRequest is built only while
        // it is null.
        setContentView(R.layout.activity_main);

        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {}
        });

        if (adRequest == null)
            adRequest = new AdRequest.Builder().build();

        start = findViewById(R.id.start);
        start_bg = findViewById(R.id.start_bg);
        checkip = findViewById(R.id.check_ip);
        connect = findViewById(R.id.btn_connect);

        ImageView refresh = findViewById(R.id.refresh);

        fakeip = findViewById(R.id.ip_list);
        mainip = findViewById(R.id.main_ip);
        mainloc = findViewById(R.id.main_location);
        mainStatus = findViewById(R.id.main_status);
        ipFlag = findViewById(R.id.ip_flag);

        checkip.setText(checkip.getText() + " \u00BB");

        rotation = AnimationUtils.loadAnimation(this, R.anim.rotation);
        animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(3000);
        // The layout must give both images TransitionDrawables; any other drawable makes these
        // casts throw.
        start_bg_trans = (TransitionDrawable) start_bg.getDrawable();
        arrow_bg = (TransitionDrawable) refresh.getDrawable();

        start.setOnClickListener(this);
        start_bg.setOnClickListener(this);
        fakeip.setOnClickListener(this);
        connect.setOnClickListener(this);
        checkip.setOnClickListener(this);

        //Detect network connection
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // A null NetworkInfo means no active network at all, which is treated the same as an
        // unavailable one.
        if ((null != ni) && (ni.isAvailable())) {
            noNetwork = false;
        } else {
            noNetwork = true;
            g_is_enabled = 0;
            String strstatus = getString(R.string.network_unavailable);
            updateUI();
            if (mainStatus != null)
                mainStatus.setText(strstatus);
        }

        setUiPremium();

        // Non-premium users get the pricing screen each time this activity is created.
        if (!g_premium) {
            Intent i = new Intent(this, PricingActivity.class);
            startActivity(i);
        }

        if (!recovered) {
            recovered = true;
            reset();
        }
    }

    //////////////////////////////////////////////////////////

    private void showRatingDlg() {
        // Only a full 5-star rating goes on to Utils.rateUs; lower ratings get a thank-you toast.
        // Each selection is stored in g_rating and saved. Because noAdConnection requires g_rating
        // < 5, a 5-star rating turns it off.
        if (ratingDialog != null && ratingDialog.isShowing())
            ratingDialog.dismiss();

        ratingDialog = new RatingDialog.Builder(this)
                .threshold(5)
                .title(getString(R.string.experience_with_us))
                .positiveButtonText(getString(R.string.crucial_rating))
                .onThresholdCleared(new RatingDialog.Builder.RatingThresholdClearedListener() {
                    @Override
                    public void onThresholdCleared(RatingDialog ratingDialog, float rating, boolean thresholdCleared) {
                        ratingDialog.dismiss();
                        Utils.rateUs(MainActivity.this);
                    }
                })
                .onThresholdFailed(new RatingDialog.Builder.RatingThresholdFailedListener() {
                    @Override
                    public void onThresholdFailed(RatingDialog ratingDialog, float rating, boolean thresholdCleared) {
                        ratingDialog.dismiss();
                        String msg = getString(R.string.thanks_rating);
                        Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                })
                .onRatingChanged(new RatingDialog.Builder.RatingDialogListener() {
                    @Override
                    public void onRatingSelected(float rating, boolean thresholdCleared) {
                        g_rating = (int) rating;
                        writeSettings();
                    }
                })
                .onRatingBarFormSumbit(new RatingDialog.Builder.RatingDialogFormListener() {
                    @Override
                    public void onFormSubmitted(String feedback) {
                    }
                }).build();

        if (ratingDialog != null)
            ratingDialog.show();
    }

    //////////////////////////////////////////////////////////

    private void trulyStartService(boolean adForStart) {
        // The parameter shadows the field of the same name. The state is set to 2 and the labels
        // are written directly, without updateUI, before prepareStartService does the actual
        // start.
        setWaitingTime(adForStart);

        g_is_enabled = 2;
        connect.setText(getString(R.string.main_disconnect));
        mainStatus.setText(getString(R.string.main_connecting));

        prepareStartService();
    }

    /**
     * Refuses to start with no active proxy, an empty proxy IP or a service that is already
     * running. In that case it only offers to fetch the server list, and only when the list is
     * empty and no dialog is showing. Example of the rule: non-premium with g_connected_times 2
     * and g_rating 3 gives 2 < 3, so noAdConnection is true. With g_connected_times 7 it gives
     * false, since 7 % 6 is 1.
     */
    private void mainStartService() {
        if ((null == g_active_proxy) || (g_proxy_ip.isEmpty()) || (isServiceRunning())) {
            if (dlg != null && dlg.isShowing())
                return;

            if (g_proxies_all == null || g_proxies_all.isEmpty()) {
                String msg;
                msg = getString(R.string.get_ip_list);
                dlg = new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setMessage(msg)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = new Intent(MainActivity.this, IPListActivity.class);
                                i.putExtra("from", "Main");
                                startActivity(i);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                cancelStart();
                            }
                        })
                        .create();
                dlg.show();
            }

            return;
        }

        adForStart = true;

        if (g_premium) {
            noAdConnection = ((g_connected_times % 6) == 0) && (g_rating < 5);
        } else {
            noAdConnection = ( ((g_connected_times % 6) == 0) || (g_connected_times < 3) ) && (g_rating < 5);
        }

        trulyStartService(true);
    }

    //////////////////////////////////////////////////////////

    @Override
    public void onClick(View v) {
        // The start image, its background and the connect button share one toggle: stop with
        // confirmation when the service is running, otherwise start.
        if (v == start || v == start_bg || v == connect) {
            if (isServiceRunning()) {
                showDisconnectDialog();
            } else {
                mainStartService();
            }
        } else if (v == fakeip) {
            Intent i = new Intent(this, IPListActivity.class);
            i.putExtra("from", "Main");
            startActivity(i);
        } else if (v == checkip) {
            if (g_premium)
                onCheckIP();
            else {
                Intent i = new Intent(this, PricingActivity.class);
                startActivity(i);
            }
        }
    }

    //////////////////////////////////////////////////////////

    private void onCheckIP() {
        // The current time in milliseconds is appended as a query value, so each request URL
        // differs. The extra ties the browser window to this package.
        String website = "http://www.find-ip.net/?t=" + new Date().getTime();
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(website));
        i.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
        startActivity(i);
    }
    //////////////////////////////////////////////////////////

    //////////////////////////////////////////////////////////

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Settings, account, IP list, premium and about return true. Find IP, support and rate act
        // and then fall through to the superclass.
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            startActivity(new Intent(MainActivity.this, SettingsActivity.class));

            return true;
        }

        if (id == R.id.action_logout) {
            startActivity(new Intent(MainActivity.this, AccountActivity.class));

            return true;
        }

        if (id == R.id.action_ip) {
            Intent i = new Intent(MainActivity.this, IPListActivity.class);
            i.putExtra("from", "Main");
            startActivity(i);
            return true;
        }

        if (id == R.id.action_find_ip) {
            onCheckIP();
        } else if (id == R.id.action_premium) {
            startActivity(new Intent(MainActivity.this, PricingActivity.class));

            return true;
        } else if (id == R.id.action_about) {
            startActivity(new Intent(MainActivity.this, AboutActivity.class));

            return true;
        } else if (id == R.id.action_support) {
            sendSupportMail();
        } else if (id == R.id.action_rate) {
            showRatingDlg();
        }

        return super.onOptionsItemSelected(item);
    }

    //////////////////////////////////////////////////////////

    private String networkType() {
        // A missing TelephonyManager counts as unknown and gives "Unknown". Codes with no case
        // here give "Unknown new type".
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        final int networkType = tm != null ? tm.getNetworkType() : TelephonyManager.NETWORK_TYPE_UNKNOWN;
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "HSPA+";
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return "CDMA";
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return "1xRTT";
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return "EDGE";
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return "EVDO rev. 0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return "EVDO rev. A";
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return "EVDO rev. B";
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "eHRPD";
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return "HSDPA";
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return "HSPA";
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return "HSUPA";
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "iDen";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "LTE";
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "UMTS";
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return "Unknown";
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return "GPRS";
        }
        return "Unknown new type";
    }

    //////////////////////////////////////////////////////////

    protected void sendSupportMail() {
        // The body starts with blank lines and a marker, followed by diagnostics. The subject uses
        // g_email when it is set and the upper-cased deviceId otherwise. If the package lookup
        // fails, the version is empty and a fixed app name is used. The mail opens only if some
        // app handles the SENDTO intent; otherwise nothing happens.
        final PackageManager pm = getApplicationContext().getPackageManager();
        ApplicationInfo ai = null;
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(getPackageName(), 0);
            ai = pm.getApplicationInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        final String strVersionName = null != packageInfo ? packageInfo.versionName : "";
        final String strVersionCode = null != packageInfo ? String.valueOf(packageInfo.versionCode) : "";
        final String strAppName = null != ai ? (String) pm.getApplicationLabel(ai) : "My IP Hide";
        String strSubject = strAppName + " Android - " + deviceId.toUpperCase();

        final String strHint = "--- Don't edit anything below ---";
        String strBody = "\n\n\n\n" + strHint + "\n";
        if (!g_email.isEmpty()) {
            strBody += "Username: " + g_email + "\n";
            strSubject = strAppName + " Android - " + g_email;
        }

        strBody += "App name: " + strAppName + "\n";
        // The version name and version code are joined with a dot.
        strBody += "App version: " + strVersionName + "." + strVersionCode + "\n";
        strBody += "Language: " + Locale.getDefault().toString() + "\n";
        strBody += "Device: " + Build.MODEL + "\n";
        strBody += "Device ID: " + deviceId.toUpperCase() + "\n";
        strBody += "Network: " + networkType() + "\n";
        if ( !g_realIP.isEmpty() )
            strBody += "IP: " + g_realIP + "\n";
        if (!g_proxy_ip.isEmpty() && null != g_active_proxy)
            strBody += "VPN IP: " + g_proxy_ip + " (" + g_active_proxy.m_name.toUpperCase() + ")\n";
        strBody += "Android version: " + Build.VERSION.SDK_INT + "\n";

        final String TO = "support@vendor.example";
        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{TO});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, strSubject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, strBody);
        if (emailIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(emailIntent);
        }
    }

    //////////////////////////////////////////////////////////

    ///////////////////// banner & interstitial ////////////////////

    protected void createShowBannerAd() {

    }

    /////////////////////////////////////////////////

    protected void createInterstitialAd() {

    }

    protected void showInterstitial() {

    }

    ////////////////////////////////////////////////

    protected RewardedAd createRewardedAd() {
        return null;
    }

    protected void showRewarded() {

    }
}
