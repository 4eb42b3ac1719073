/*
 * Runs a step-by-step Wi-Fi setup screen that sends the phone's current network name and a
 * password to a device through AirKissImpl. Step 1 fills the SSID field from the live connection
 * and checks the password. Step 2 waits for a checkbox to be ticked. Step 3 starts AirKissImpl on
 * a worker thread and a 60-second countdown thread. The outcome arrives either as one of four
 * app-wide events, which handleUIEvent turns into the success, failed or cancel panel, or as the
 * countdown's expiry message to the Handler. The shared flags running and canceled tie the
 * buttons, the timer and these handlers together.
 */
package com.evteza.gp.airkiss;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evteza.gp.R;
import com.evteza.gp.Settings;
import com.evteza.gp.XApp;
import com.evteza.gp.XLog;
import com.evteza.gp.event.EventDispatcherEnum;
import com.evteza.gp.event.UIEventListener;
import com.evteza.gp.fragment.BaseFragment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.List;

/**
 * One instance is both the click listener for all its buttons and the listener for the four
 * AIRKISS result events, so every state change goes through onClick or handleUIEvent.
 */
public class AirkissFragment extends BaseFragment implements View.OnClickListener, UIEventListener {

    /**
     * Filled from getSSID by checkWifiInfo, then replaced by whatever is in the SSID field when
     * step 2 is entered; runAirKiss refuses to start if it is null or blank.
     */
    private String mSSid = null;
    private String mPass = null;
    private boolean m5G = false;
    /**
     * checkWifiInfo always sets this to true; when false, go_step2 blanks the SSID and runAirKiss
     * fails at once.
     */
    private boolean mConnected = false;
    /**
     * Created lazily by runAirKiss and reused across retries; onStop cancels it, destroys it and
     * drops it, so the next run builds a new one.
     */
    private AirKissImpl airKiss;

    /**
     * Shared by all instances, read by the controller page as ssid, mac, password: index 0 takes
     * the SSID and index 2 the password.
     */
    static String[] lastAp = {"", "", ""};
    View mThisView;

    Button mBtnBack = null;
    ImageView mBtnStop = null;
    Button mBtnGoStep2, mBtnGoStep3, mBtnGoCtrl, mBtnRetry, mBtnRetry2, mBtnCancel, mBtnWebConfig, mBtnWebConfig2;
    TextView mTvTimeLimit, mTvLastIp;
    CheckBox mCbShine = null;
    LinearLayout mStep1, mStep2, mStep3, mStepFailed, mStepSuccess, mStepCancel;
    EditText et_ssid, et_pass;


    /**
     * Returns the static array itself, so callers see later writes by checkWifiInfo and go_step2.
     */
    public static String[] getLastAp() {
        return lastAp;
    }

    private void disableBtn(Button button) {
        button.setTextColor(getResources().getColor(R.color.colorButtonDis));
        button.setEnabled(false);
    }

    /**
     * A type of 1 gives the primary button colour and any other value gives the secondary one;
     * every call in this class passes 1.
     */
    private void enableBtn(Button button, int type) {
        button.setEnabled(true);
        if (type == 1)
            button.setTextColor(getResources().getColor(R.color.colorButton));
        else
            button.setTextColor(getResources().getColor(R.color.colorButtonSec));
    }

    public static AirkissFragment newInstance() {
        AirkissFragment fragment = new AirkissFragment();
        return fragment;
    }

    public AirkissFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_airkiss, container, false);
        mThisView = v;
        initView(v);
        initListener();
        return v;
    }

    /**
     * Calls WifiManager's getWifiApState by reflection and compares the result with its
     * WIFI_AP_STATE_ENABLED field; any exception, such as a member not being found, gives false.
     */
    public boolean getApState() {
        try {
            WifiManager wifimanager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            Method method = wifimanager.getClass().getDeclaredMethod("getWifiApState");
            int state = (int) method.invoke(wifimanager);
            Field field = wifimanager.getClass().getDeclaredField("WIFI_AP_STATE_ENABLED");
            int value = (int) field.get(wifimanager);
            if (state == value) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Tries getSSID3, then getSSID2, then getSSID1, and keeps the first result that is non-null,
     * non-empty and free of "unknown"; do/while(false) only gives break a block to leave early.
     * For example, if WifiInfo reports "<unknown ssid>", the NetworkInfo extra is tried next.
     */
    public String getSSID() {
        String ssid = "";
        do {
            ssid = getSSID3();
            if ((ssid == null) || (ssid.length() == 0) || (ssid.indexOf("unknown") != -1)) {
            } else {
                break;
            }
            ssid = getSSID2();
            if ((ssid == null) || (ssid.length() == 0) || (ssid.indexOf("unknown") != -1)) {
            } else {
                break;
            }
            ssid = getSSID1();
            if ((ssid == null) || (ssid.length() == 0) || (ssid.indexOf("unknown") != -1)) {
            } else {
                break;
            }
        } while (false);

        // When all three sources fail, the result is "" rather than the last candidate; a name
        // such as "\"HomeNet\"" is returned as HomeNet, while a name quoted on only one side is
        // kept as it is.
        if (ssid == null || ssid.length() == 0 || ssid.indexOf("unknown") != -1) return "";
        if (ssid != null && ssid.length() > 0) { //去掉双引号
            if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
        }
        return ssid;
    }

    /**
     * Finds the configured network whose networkId matches the current connection and returns its
     * SSID; returns null when the list is unavailable or nothing matches.
     */
    public String getSSID1() {
        WifiManager mWifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Service.WIFI_SERVICE);
        if (mWifiManager == null) return "";

        int networkId = mWifiManager.getConnectionInfo().getNetworkId();
        List<WifiConfiguration> configuredNetworks = mWifiManager.getConfiguredNetworks();
        if (configuredNetworks == null) return null;
        for (WifiConfiguration config : configuredNetworks) {
            if (config.networkId == networkId) return config.SSID;
        }
        return null;
    }

    /**
     * Takes the extra-info string of the Wi-Fi NetworkInfo as the SSID candidate.
     */
    public String getSSID2() {
        ConnectivityManager conMan = (ConnectivityManager) getContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetworkInfo == null) return null;
        return wifiNetworkInfo.getExtraInfo();
    }

    /**
     * Reads the SSID of the current connection, returning "" when there is no connection info.
     */
    public String getSSID3() {
        WifiManager mWifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Service.WIFI_SERVICE);
        WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
        return mWifiInfo == null ? "" : mWifiInfo.getSSID();
    }

    private void initView(View v) {
        mBtnStop = (ImageView) v.findViewById(R.id.btn_stop);
        mBtnGoStep2 = (Button) v.findViewById(R.id.btn_airkiss_go_step2);
        mBtnGoStep3 = (Button) v.findViewById(R.id.btn_airkiss_step3);
        mBtnGoCtrl = (Button) v.findViewById(R.id.btn_airkiss_go_ctrl);
        mBtnRetry = (Button) v.findViewById(R.id.btn_airkiss_retry);
        mBtnRetry2 = (Button) v.findViewById(R.id.btn_airkiss_retry2);
        mBtnCancel = (Button) v.findViewById(R.id.btn_airkiss_step3_cancel);
        mBtnWebConfig = (Button) v.findViewById(R.id.btn_airkiss_web);
        mBtnWebConfig2 = (Button) v.findViewById(R.id.btn_airkiss_web2);
        mTvTimeLimit = (TextView) v.findViewById(R.id.tv_time_limit);
        mTvLastIp = (TextView) v.findViewById(R.id.tv_last_ip);
        et_ssid = (EditText) v.findViewById(R.id.edit_ssid);
        et_pass = (EditText) v.findViewById(R.id.edit_pass);
        mStep1 = (LinearLayout) v.findViewById(R.id.airkiss_step_1);
        mStep2 = (LinearLayout) v.findViewById(R.id.airkiss_step_2);
        mStep3 = (LinearLayout) v.findViewById(R.id.airkiss_step_3);
        mStepSuccess = (LinearLayout) v.findViewById(R.id.airkiss_step_success);
        mStepFailed = (LinearLayout) v.findViewById(R.id.airkiss_step_failed);
        mStepCancel = (LinearLayout) v.findViewById(R.id.airkiss_step_cancel);
        mCbShine = (CheckBox) v.findViewById(R.id.cb_shine);
    }

    /**
     * onDestroyView removes these four registrations, so each view holds exactly one set.
     */
    private void initListener() {
        XApp.self().getEventController().
                addUIEventListener(EventDispatcherEnum.AIRKISS_SUCCESS, this);
        XApp.self().getEventController().
                addUIEventListener(EventDispatcherEnum.AIRKISS_TIMEOUT, this);
        XApp.self().getEventController().
                addUIEventListener(EventDispatcherEnum.AIRKISS_ERROR, this);
        XApp.self().getEventController().
                addUIEventListener(EventDispatcherEnum.AIRKISS_CANCEL, this);
        mBtnGoStep2.setOnClickListener(this);
        mBtnGoStep3.setOnClickListener(this);
        mBtnGoCtrl.setOnClickListener(this);
        mBtnRetry.setOnClickListener(this);
        mBtnRetry2.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);
        mBtnWebConfig.setOnClickListener(this);
        mBtnWebConfig2.setOnClickListener(this);
        mCbShine.setOnClickListener(this);
        mBtnStop.setOnClickListener(this);
    }

    @Override
    public void onDestroyView() {
        // initListener registers again with each new view.
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.AIRKISS_SUCCESS, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.AIRKISS_TIMEOUT, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.AIRKISS_ERROR, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.AIRKISS_CANCEL, this);
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        XApp.sendEvent(EventDispatcherEnum.SET_TITLE, getString(R.string.title_airkiss));
        // Runs each time the fragment becomes visible, so coming back to this screen clears lastAp
        // and refills the SSID field.
        checkWifiInfo();
        super.onStart();
    }

    /**
     * Resets all per-attempt state before reading the SSID, so credentials from a previous attempt
     * are not left in lastAp.
     */
    private void checkWifiInfo() {
        mSSid = null;
        mPass = null;
        m5G = false;
        mConnected = true;
        isApMode = false;
        lastAp[0] = "";
        lastAp[1] = "";
        lastAp[2] = "";

        mSSid = getSSID();
        et_ssid.setText(mSSid);
        enableBtn(mBtnGoStep2, 1);
    }

    /**
     * Clearing running lets MyTimer leave its loop at its next check without posting the expiry
     * message.
     */
    public void onStop() {
        if (airKiss != null) {
            airKiss.cancel();
            airKiss.destory();
            airKiss = null;
        }
        running = false;
        super.onStop();

    }


    boolean isApMode = false;

    /**
     * Validates the form before showing step 2. An empty SSID shows an info dialog, a password of
     * 1–7 characters is rejected, and an empty password needs confirmation. Every path into step 2
     * unticks the checkbox and disables the step-3 button, so the user must tick it again.
     */
    private void go_step2() {
        mSSid = et_ssid.getText().toString();
        if (!mConnected) mSSid = "";
        if (mSSid == null || mSSid.length() == 0) {
            new AlertDialog.Builder(getContext())
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setMessage(R.string.m_air_step1_4)
                    .setPositiveButton(R.string.confirm,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                    .show();
        } else {
            mPass = et_pass.getText().toString();
            // Examples: "abc" (3) is rejected, "" goes to the confirmation dialog, and "12345678"
            // (8) goes straight to step 2.
            if ((mPass.length()) > 0 && (mPass.length() < 8)) {
                //wrong pwd
                new AlertDialog.Builder(getContext())
                        .setMessage(R.string.m_air_step1_5)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton(R.string.confirm,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                }).show();
            } else {
                // Only the non-empty password path below writes SSID and password into lastAp;
                // this confirmed empty-password path leaves both slots as checkWifiInfo cleared
                // them.
                if (mPass.length() == 0) {
                    // empty password: ask before going on
                    new AlertDialog.Builder(getContext())
                            .setMessage(R.string.m_air_step1_6)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton(R.string.confirm,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            mStep2.setVisibility(View.VISIBLE);
                                            mStep1.setVisibility(View.GONE);
                                            disableBtn(mBtnGoStep3);
                                            mCbShine.setChecked(false);
                                        }
                                    })
                            .setNegativeButton(R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    })
                            .show();

                } else {
                    lastAp[0] = mSSid;
                    lastAp[2] = mPass;
                    mStep2.setVisibility(View.VISIBLE);
                    mStep1.setVisibility(View.GONE);
                    mCbShine.setChecked(false);
                    disableBtn(mBtnGoStep3);
                }
            }
        }
    }

    private void go_step3() {
        mStep3.setVisibility(View.VISIBLE);
        mStep2.setVisibility(View.GONE);
        // Clears the IP left over from an earlier success before the new run starts.
        mTvLastIp.setText("");
        runAirKiss();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            //next step
            case R.id.btn_airkiss_go_step2:
                go_step2();
                break;
            case R.id.btn_airkiss_step3:
                go_step3();
                break;
            case R.id.btn_airkiss_go_ctrl:
                XApp.sendEvent(EventDispatcherEnum.HOME);
                break;

            // canceled is set before cancelling so a late timer expiry would show the cancel
            // panel, not the failed one; the user is then sent home.
            case R.id.btn_stop:
                canceled = true;
                if (airKiss != null) airKiss.cancel();
                running = false;
                XApp.sendEvent(EventDispatcherEnum.HOME);
                break;
            // This case switches no panel itself: with running cleared, MyTimer returns without
            // its expiry message, so only a result event through handleUIEvent moves the page off
            // step 3.
            case R.id.btn_airkiss_step3_cancel:
                XLog.d("RUN CANCEL");
                canceled = true;
                if (airKiss != null) airKiss.cancel();
                running = false;
                break;

            case R.id.btn_airkiss_retry:
            case R.id.btn_airkiss_retry2:
                restart();
                break;

            case R.id.btn_airkiss_web:
            // Uses the language saved in Settings, falling back to the device locale's language
            // when that is empty, and passes it in the query of the web config page.
            case R.id.btn_airkiss_web2: {
                String lang = Settings.get().getLang();
                if (lang.isEmpty()) {
                    lang = getResources().getConfiguration().locale.getLanguage();
                }
                XApp.sendEvent(EventDispatcherEnum.UI_WEB, "http://cdn.example/s5/config.html#?&l=" + lang + "&f=h5");
            }
            break;

            case R.id.cb_shine:
                // The checkbox gates the step-3 button: it is enabled only while ticked.
                if (mCbShine.isChecked()) {
                    enableBtn(mBtnGoStep3, 1);
                } else {
                    disableBtn(mBtnGoStep3);
                }
                break;
        }
    }


    /**
     * Created without a Looper argument, so it is bound to the thread that builds the fragment;
     * MyTimer posts here so that view updates run on that thread.
     */
    final Handler handler = new Handler() {

        DecimalFormat df = new DecimalFormat("00");

        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // what 1 carries the remaining seconds: 60 shows "01:00" and 59 shows "00:59".
                int sec = ((Integer) msg.obj);
                int masec = sec / 60;
                sec = sec % 60;
                mTvTimeLimit.setText(df.format(masec) + ":" + df.format(sec));
            } else {
                if (msg.what == 2) {
                    XLog.d("AIRKISS HANDLER cancel:" + canceled);
                    // what 2 is the timer's expiry; canceled chooses between the cancel and failed
                    // panels.
                    if (canceled) {
                        mStepCancel.setVisibility(View.VISIBLE);
                    } else {
                        mStepFailed.setVisibility(View.VISIBLE);
                    }
                    mStep3.setVisibility(View.GONE);
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Shared with the MyTimer thread: it counts only while this is true. canceled is read by the
     * Handler on expiry.
     */
    public boolean running = false;
    public boolean canceled = false;

    /**
     * Shows the failed panel at once if there is no usable SSID; otherwise it starts the countdown
     * and the configuration.
     */
    public void runAirKiss() {
        if (!mConnected || mSSid == null || mSSid.trim().length() == 0) {
            XLog.d("RUNAIRKISS FAILED");
            mStepFailed.setVisibility(View.VISIBLE);
            mStep3.setVisibility(View.GONE);
            return;
        }

        // Both flags must be set before MyTimer starts, or its first check of running would end it
        // straight away.
        canceled = false;
        running = true;
        new MyTimer().start();

        XLog.d("START CONFIG WITH SSID=" + mSSid);
        if (airKiss == null) airKiss = new AirKissImpl();
        airKiss.setAP(mSSid, mPass);
        // airKiss.start runs on its own thread so this method returns to the UI thread at once;
        // results come back as events.
        Thread thread = new Thread() {
            @Override
            public void run() {
                airKiss.start();
            }
        };
        thread.start();
    }

    /**
     * Stops the countdown and any session, hides every result panel and step 2 and 3, and shows
     * step 1 with freshly read Wi-Fi info. The success panel is not hidden here.
     */
    public void restart() {
        running = false;
        canceled = false;
        if (airKiss != null) airKiss.cancel();
        mStepFailed.setVisibility(View.GONE);
        mStepCancel.setVisibility(View.GONE);
        mStep3.setVisibility(View.GONE);
        mStep2.setVisibility(View.GONE);
        mStep1.setVisibility(View.VISIBLE);
        checkWifiInfo();
    }

    /**
     * Any cause other than 2 shows the failed panel; only cause 2 shows the cancel panel.
     */
    public void runFailed(int cause) {
        // cause: 1 timeout, 2 canceled, 3 error
        running = false;
        if (cause == 2)
            mStepCancel.setVisibility(View.VISIBLE);
        else
            mStepFailed.setVisibility(View.VISIBLE);
        mStep3.setVisibility(View.GONE);
    }

    String lastSuccessIP = "";

    /**
     * The IP comes from AirKissImpl's data; when there is no session or no data, the text reads
     * just "IP:".
     */
    public void runSuccess() {
        XLog.d("AIRKISS SUCCESSED");
        running = false;
        canceled = false;
        lastSuccessIP = "";
        if (airKiss != null) {
            AirKissImpl.AirkissData data = airKiss.getData();
            if (data != null) lastSuccessIP = data.clientIp;
        }

        mStepSuccess.setVisibility(View.VISIBLE);
        mStep3.setVisibility(View.GONE);
        String info = "IP:" + lastSuccessIP;
        XLog.d(info);
        mTvLastIp.setText(info);
    }

    @Override
    public void handleUIEvent(Message msg) {
        XLog.d("AIRKISS EVENT:" + msg.what);
        switch (msg.what) {
            case EventDispatcherEnum.AIRKISS_CANCEL:
                XLog.d("AIRKISS_CANCEL");
                runFailed(2);
                break;
            case EventDispatcherEnum.AIRKISS_TIMEOUT:
                XLog.d("AIRKISS_TIMEOUT");
                runFailed(1);
                break;
            case EventDispatcherEnum.AIRKISS_ERROR:
                XLog.d("AIRKISS_ERROR");
                runFailed(3);
                break;
            case EventDispatcherEnum.AIRKISS_SUCCESS: {
                XLog.d("AIRKISS_SUCCESS");
                int port = msg.arg1;
                runSuccess();
            }
            break;
        }
    }


    /**
     * Counts 600 ticks of 100 ms, 60 seconds in all, and posts the remaining whole seconds every
     * tenth tick. The first post is 60 after the first sleep and the last is 1 at tick 10, so the
     * display never reads "00:00". If running is cleared early, the loop ends with ticks above 0
     * and the method returns without the expiry message.
     */
    class MyTimer extends Thread {
        public void run() {
            XLog.d("AIRKISS TIMER START");
            int ticks = 600; //  * 100 ms
            for (; ; ) {
                if (ticks <= 0) break;
                if (!running)
                    break;
                try {
                    Thread.sleep(100L);
                    if (!running)
                        break;
                } catch (Exception e) {
                }
                if (ticks % 10 == 0) {
                    Message message = new Message();
                    message.what = 1;
                    message.obj = ticks / 10;
                    handler.sendMessage(message);
                }
                ticks--;
            }
            XLog.d("AIRKISS TIMER:" + ticks);
            // Only a countdown that reached 0 gets here and sends what 2 to the Handler.
            if (ticks > 0) return;
            try {
                Message message = new Message();
                message.what = 2;
                handler.sendMessage(message);
            } catch (Exception e) {
            }
        }
    }
}
