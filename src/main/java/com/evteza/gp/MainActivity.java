/*
 * Hosts the main screen: a title bar with home and settings buttons above a fragment container
 * whose base is My Lights, and the launch of the H5 web controller activity. Other components
 * drive it by dispatching UI events, which handleUIEvent turns into title changes, fragment swaps,
 * restarts and version checks; the subscription lasts from onStart to onStop. Permission and
 * Bluetooth flows are asynchronous: startBle and start_CTRL request what is missing and return.
 * The answers come back through onRequestPermissionsResult or onActivityResult, which call the
 * same methods again so they proceed once everything is granted. The stored language is applied to
 * the resources in onCreate before the layout is inflated.
 */
package com.evteza.gp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.evteza.gp.activity.BaseAppCompatActivity;
import com.evteza.gp.activity.ControllerWebviewActivity;
import com.evteza.gp.activity.PopupActivity;
import com.evteza.gp.airkiss.AirkissFragment;
import com.evteza.gp.component.dialog.XinDialog;
import com.evteza.gp.data.entity.VersionInfo;
import com.evteza.gp.engine.VersionCheckEngine;
import com.evteza.gp.event.EventDispatcherEnum;
import com.evteza.gp.event.UIEventListener;
import com.evteza.gp.fragment.BrowserFragment;
import com.evteza.gp.fragment.MyLightsFragment;
import com.evteza.gp.utils.IntentUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Main screen. While started it listens for its UI events, and each start checks for a forced
 * update and starts Bluetooth or asks to enable it. The web controller page opens at launch.
 */
@SuppressWarnings("all")
public class MainActivity extends BaseAppCompatActivity implements UIEventListener, View.OnClickListener {

    /**
     * Set to this activity in onCreate, before super.onCreate runs.
     */
    Context mContext;

    String lastUri = "";
    String tag = "MAIN_ACT";

    /**
     * Request code for the storage and audio permissions asked for by start_CTRL;
     * onRequestPermissionsResult calls start_CTRL again when all of them are granted.
     */
    private final static int REQ_WEB = 1005;

    /**
     * Request code for the location permissions asked for by startBle; a full grant re-enters
     * startBle.
     */
    private final static int REQ_BLE = 1007;

    /**
     * Request code for the system prompt to enable Bluetooth started in onStart; onActivityResult
     * acts on it only with RESULT_OK.
     */
    private final static int REQ_OPEN_BT = 1008;

    /**
     * Subscribed in onStart and dropped in onStop; each has a case in handleUIEvent, so a new
     * entry here needs a matching case there before it has any effect.
     */
    private final static int[] EVENTS = {EventDispatcherEnum.UI_START_AIRKISS, EventDispatcherEnum.UI_MAIN_RESTART,
            EventDispatcherEnum.SET_TITLE, EventDispatcherEnum.UI_WEB, EventDispatcherEnum.HOME, EventDispatcherEnum.UI_VERSION_CHECKED};

    /**
     * Every one must be granted before the web controller activity is launched.
     */
    private final String[] H5_PERMISSIONS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * Checked only on API 23 and above, where runtime permissions exist; below that, startBle goes
     * straight to sending its events.
     */
    private final String[] BLE_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Made visible again by backFragment each time it pops the back stack.
     */
    private LinearLayout lay_title;

    TextView tv_title;

    private ImageView btn_home, btn_setting;


    /**
     * Created on the first UI_WEB event and reused afterwards, with only its URL changed each
     * time.
     */
    private BrowserFragment 	browser;

    /**
     * Holds whichever transaction replaceFragment or defaultFragment began last; each call begins
     * and commits its own.
     */
    private FragmentTransaction transaction;

    /**
     * Set only on a fresh launch in onCreate or lazily by the home button, so after a recreate
     * with saved state it stays null until home is pressed.
     */
    private MyLightsFragment myLightsFragment;
    private AirkissFragment airkissFragment;


    public long lastUpdateConfig = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        XLog.d(tag, "on CREATE");
        XApp.self().checkLang(3);

        mContext = this;
        super.onCreate(savedInstanceState);

        // The saved language wins; an empty value means none was chosen, so the device's current
        // language is kept.
        String lan = Settings.get().getLang();
        if (lan.isEmpty()) {
            lan = getResources().getConfiguration().locale.getLanguage();
        }
        Locale locale = Locale.forLanguageTag(lan);

        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        // This must run before setContentView, so the inflated layout and the title set below
        // resolve their strings in the chosen locale.
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        setContentView(R.layout.activity_main);
        lay_title = (LinearLayout)findViewById(R.id.layTitle);
        tv_title = (TextView) findViewById(R.id.main_title);

        btn_setting = (ImageView) findViewById(R.id.btn_setting);
        btn_setting.setOnClickListener(this);

        btn_home = (ImageView) findViewById(R.id.btn_home);
        btn_home.setOnClickListener(this);

        setTitle(R.string.title_lights);
        // At launch (not when recreated) My Lights shows and the controller page opens.
        if (savedInstanceState == null) {
            myLightsFragment = MyLightsFragment.newInstance();
            defaultFragment(myLightsFragment);
            start_CTRL();
        }
    }


    /**
     * Starts Bluetooth work once location permission is in place. If any permission is missing, it
     * requests all of them and returns, and a full grant calls back into this method. Otherwise it
     * dispatches BLE_ENABLED and then BLE_START_SCAN, in that order.
     */
    public void startBle() {
        boolean hasAllPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (int i=0;i < BLE_PERMISSIONS.length;i ++) {
                if (ContextCompat.checkSelfPermission(this, BLE_PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED) {
                    hasAllPermission = false;
                    break;
                }
            }
            if (!hasAllPermission) {
                ActivityCompat.requestPermissions(this, BLE_PERMISSIONS, REQ_BLE);
                return;
            }
        }

        XApp.sendEvent(EventDispatcherEnum.BLE_ENABLED);
        XApp.sendEvent(EventDispatcherEnum.BLE_START_SCAN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful enable prompt is handled, and the adapter is checked again before
        // starting. A declined prompt does nothing here, and the next onStart asks again while
        // Bluetooth is still off.
        if ((requestCode == REQ_OPEN_BT) && (resultCode == Activity.RESULT_OK)) {
            // REQUEST_ENABLE_BT成功
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if(bluetoothAdapter.isEnabled()){
                startBle();
            }
        }
    }

    /**
     * Resolves the resource id and routes through setTitle(String), which writes the custom title
     * view rather than the window title.
     */
    public void setTitle(int resId) {
        setTitle(getString(resId));
    }

    /**
     * Shows the settings menu anchored to the tapped button. Each item opens PopupActivity with
     * its own pop type and title string, and both items set isPClickClose to false.
     */
    private void showPopupMenu(View view) {
        // View当前PopupMenu显示的相对View的位置
        PopupMenu popupMenu = new PopupMenu(this, view);
        // menu布局
        popupMenu.getMenuInflater().inflate(R.menu.menu_main, popupMenu.getMenu());
        // menu的item点击事件
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_language:
                    {
                        XinDialog.DialogInfo info = new XinDialog.DialogInfo();
                        info.title = getString(R.string.setting_lang);
                        info.popType = PopupActivity.POP_LANGUAGE;
                        info.isPClickClose = false;
                        IntentUtils.forward2PopupActivity(MainActivity.this, info);
                    }
                    break;
                    case R.id.menu_agreement:
                    {
                        XinDialog.DialogInfo info = new XinDialog.DialogInfo();
                        info.title = getString(R.string.agreement);
                        info.popType = PopupActivity.POP_AGREEMENT;
                        info.isPClickClose = false;
                        IntentUtils.forward2PopupActivity(MainActivity.this, info);
                    }
                    break;

                }
                return false;
            }
        });
        // menu关闭事件
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {

            }
        });
        popupMenu.show();
    }
    @Override
    protected void onStop()
    {
        super.onStop();

        XLog.d(tag, "onSTOP");

        // This mirrors the registration in onStart, so these events reach this activity only
        // while it is started.
        for (int event : EVENTS) {
            XApp.self().getEventController().removeUIEventListener(event, this);
        }

    }

    @Override
    protected void onStart()
    {
        super.onStart();
        XLog.d(tag, "on START");

        for (int event : EVENTS) {
            XApp.self().getEventController().addUIEventListener(event, this);
        }

        // Uses whatever version info VersionCheckEngine already holds; a later result arrives as
        // UI_VERSION_CHECKED while the listener is registered.
        VersionInfo v = VersionCheckEngine.getInstance().getVersion(false);
        if (v != null) {
            checkVersion(v);
        }

        // On every start, this either asks the system to turn Bluetooth on, with the answer going
        // to onActivityResult, or goes straight to startBle.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(!bluetoothAdapter.isEnabled()) {
            Intent openIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(openIntent, REQ_OPEN_BT); //用回调函数获取结果
        } else {
            startBle();
        }
    }

    /**
     * Offers an update only when the received versionCode is above the installed one and the
     * update is marked force, and at most once per calendar day. Today's date is stored as
     * yyyyMMdd under ShowVersionDate before the dialog shows, so a second start on the same day
     * returns early. Update now opens the download page with ACTION_VIEW.
     */
    void checkVersion(VersionInfo info) {

        if (info == null) {
            return;
        }

        int cv = Global.getAppVersionCode();
        if (info.versionCode > cv) {
            if (info.force) {

                String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
                if (today.equals(Settings.get().getString("ShowVersionDate", "000000000"))) {
                    return;
                }
                Settings.get().set("ShowVersionDate", today);

                AlertDialog.Builder dlg = new AlertDialog.Builder(this);
                dlg.setTitle(R.string.new_version).setMessage(R.string.version_update)
                        .setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String lan = Settings.get().getLang();
                                if (lan.isEmpty()) {
                                    lan = getResources().getConfiguration().locale.getLanguage();
                                }

                                Uri uri = Uri.parse("https://cdn.vendor.example/app");
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(uri);
                                // When an app can handle the link, it goes through a chooser;
                                // otherwise a direct start is tried, and an
                                // ActivityNotFoundException is only printed.
                                if (intent.resolveActivity(getPackageManager()) != null) {
                                    intent.resolveActivity(getPackageManager());
                                    startActivity(Intent.createChooser(intent, ""));
                                } else {
                                    try {
                                        startActivity(intent);
                                    } catch (android.content.ActivityNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        })
                        .setNegativeButton(R.string.update_later, null)
                        .show();

            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Swaps the container's content and records the swap on the back stack under the fragment's
     * toString, so backFragment's popBackStack brings back the previous fragment.
     */
    private void replaceFragment(Fragment fragment){
        transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_fragment_layout, fragment);
        transaction.addToBackStack(fragment.toString());
        transaction.commit();
    }

    /**
     * Re-shows the title bar and undoes the last replaceFragment; the base fragment, added without
     * a back-stack entry, is not popped by this.
     */
    public void backFragment() {
        lay_title.setVisibility(View.VISIBLE);
        getSupportFragmentManager().popBackStack();
    }

    /**
     * Adds the base fragment without a back-stack entry; it is called only on a fresh launch from
     * onCreate.
     */
    private void defaultFragment(Fragment fragment){
        transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.main_fragment_layout, fragment);
        transaction.commit();
    }

    /**
     * Writes the title bar's text view; used by the int overload, the home button and SET_TITLE
     * events.
     */
    public void setTitle(String title)
    {
        tv_title.setText(title);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        XLog.d(tag, "on Pause");
    }

    @Override
    protected void onResume() {
        XLog.d(tag, "on Resume");
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        XLog.d(tag, "onDestroy");
        super.onDestroy();
    }

    /**
     * Launches the controller web activity on the bundled H5 page, but only once storage and audio
     * permissions are granted. If any is missing, it requests all of them and launches nothing;
     * the REQ_WEB result calls back in, so the activity starts only after a full grant.
     */
    public void start_CTRL()
    {
        boolean allow=true;
        for(int i=0;i<H5_PERMISSIONS.length;i++)
        {
            // Stops at the first missing permission, leaving allow false.
            allow = (ContextCompat.checkSelfPermission(this, H5_PERMISSIONS[i]) == PackageManager.PERMISSION_GRANTED);
            if(!allow)
            {
                break;
            }
        }

        if(!allow)
        {
            ActivityCompat.requestPermissions(this, H5_PERMISSIONS, REQ_WEB);
        }

        if(allow)
        {
            Intent intent = new Intent(this, ControllerWebviewActivity.class);
            intent.putExtra("BROWSER_URL","file:///android_asset/H5/index.html");
            intent.putExtra("BROWSER_TYPE", "0");
            XLog.d("TEST", "开始加载网页");

            startActivity(intent);
        }

    }

    /**
     * Handles each subscribed event. msg.obj carries the payload: a VersionInfo for the restart
     * and version events, and a String for SET_TITLE and UI_WEB.
     */
    @Override
    public void handleUIEvent(Message msg)
    {
        XLog.d("Main handleUIEvent " + msg.what);
        switch (msg.what) {

            case EventDispatcherEnum.UI_MAIN_RESTART:
            {
                // recreate exists from API 11; below that, the activity restarts by finishing and
                // relaunching its own intent. Either way onCreate runs again and reapplies the
                // stored language.
                if (Build.VERSION.SDK_INT >= 11) {
                    recreate();
                } else {

                    Intent intent = getIntent();
                    finish();
                    startActivity(intent);
                }

                // checkVersion returns at once on a null payload, so a restart event without
                // version info only restarts the activity.
                VersionInfo info = (VersionInfo)msg.obj;
                checkVersion(info);
            }
            break;

            case EventDispatcherEnum.SET_TITLE:
            {
                String title = (String)msg.obj;
                setTitle(title);
            }
            break;

            case EventDispatcherEnum.UI_VERSION_CHECKED:
            {
                VersionInfo info = (VersionInfo)msg.obj;
                checkVersion(info);
            }
            break;

            case EventDispatcherEnum.UI_WEB:
            {
                if (browser == null) {
                    browser = BrowserFragment.newInstance();
                }
                // The URL is set before the replace, so the reused fragment shows the new address
                // each time.
                browser.setUrl((String) msg.obj);
                replaceFragment(browser);
            }
            break;

            case EventDispatcherEnum.UI_START_AIRKISS:
            {
                if (airkissFragment == null) {
                    airkissFragment = AirkissFragment.newInstance();
                }
                replaceFragment(airkissFragment);
            }
            break;

            case EventDispatcherEnum.HOME:
            {
                // Returns from the current fragment and relaunches the web controller, subject to
                // the same permission check.
                backFragment();
                start_CTRL();
            }
            break;

            default:
                break;

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, which Android delivers when the request is interrupted, is not
        // granted, so nothing is requested again.
        boolean allow = grantResults.length > 0;
        for(int i=0;i<grantResults.length;i++) {
            if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                allow = false;
                break;
            }
        }

        // The request code decides which flow to resume; any other code is ignored.
        switch (requestCode) {
            case REQ_BLE: {
                if (allow) {
                    startBle();
                }
            }
            break;
            case REQ_WEB: {
                if (allow) {
                    start_CTRL();
                }
            }
            break;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_home:
                // The field is null after a recreate with saved state, in which case a fresh My
                // Lights fragment is created for the replace.
                if(myLightsFragment == null){
                    myLightsFragment = MyLightsFragment.newInstance();
                }
                replaceFragment(myLightsFragment);
                setTitle(R.string.title_lights);
                break;

            case R.id.btn_setting:
                showPopupMenu(v);
                break;

        }
    }


}
