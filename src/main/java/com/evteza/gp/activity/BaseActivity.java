/*
 * Base activity that ties each screen's lifecycle to app-wide state kept in XApp: it applies the
 * app language and theme, records the resumed activity as current, and tracks whether the app is
 * in front. Pausing posts a CHECK_APP_GO_BACKGROUND message to the shared static handler 100 ms
 * later, and any BaseActivity's onResume removes it, so only a pause not followed quickly by
 * another resume reaches checkAppIsGoBackground. Each instance registers an exit receiver in
 * onCreate and unregisters it in onDestroy. Back handling and finish use fromPackage and
 * isFromPush to return to the calling app's task or relaunch this app. Permission results become
 * granted or denied UI events sent through XApp.
 */
package com.evteza.gp.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.evteza.gp.XApp;
import com.evteza.gp.XLog;
import com.evteza.gp.event.EventDispatcherEnum;
import com.evteza.gp.utils.CommonUtil;
import com.evteza.gp.utils.IntentUtils;
import com.evteza.gp.utils.PermissionsUtil;
import com.evteza.gp.utils.TemporaryThreadManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses override getActivityType, getActivityPageId and activityExposureReport to change
 * back-key handling and exposure reporting; the defaults here describe a non-tab page that reports
 * nothing.
 */
public class BaseActivity extends FragmentActivity {
	/**
	 * Values returned by getActivityType; only ACTIVITY_TAB changes behaviour, in onKeyDown.
	 */
	public static final int ACTIVITY_TAB = 0;
	public static final int ACTIVITY_OTHER = 1;
	public static final String PARAM_KEY_FROM_PAGE = "com.hilinli.key.PAGE_FROM";

	public static final String PARAMS_TITLE_NAME = "activityTitleName";

	/**
	 * Intent extra holding the previous page id as a long; buildPreActivityPageId reads it with 0
	 * as the default.
	 */
	public static final String PARAMS_PRE_ACTIVITY_TAG_NAME = "pre_tag";

	/**
	 * Every BaseActivity still alive when this action is broadcast receives it and closes through
	 * onAppExit.
	 */
	public static final String INTENT_ACTION_EXIT_APP = "com.hilinli.action.EXIT_APP";

    /**
     * 15 * 60 * 1000 = 900000 ms, that is 15 minutes.
     */
    public static final int START_UP_ST_GAP = 15 * 60 * 1000;
	
	private List<LocalMenuItem> mListMenuItem = new ArrayList<LocalMenuItem>();
	private LinearLayout mMenuView = null;
	private LayoutInflater mInflater = null;
	private PopupWindow mPopWin = null;
	
	/**
	 * Message id for the delayed foreground check posted in onPause and cancelled in onResume.
	 */
	public static final int CHECK_APP_GO_BACKGROUND = 10086;
	
	/**
	 * True between onStart and onStop; setActivityFrontOrBack reads it so that neither callback
	 * runs twice in a row.
	 */
	private volatile boolean isStart;
	/**
	 * Static, so one handler and one message queue are shared by every BaseActivity; the
	 * no-argument constructor binds it to the Looper of the thread that first initialises this
	 * class.
	 */
	static Handler mMainHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHECK_APP_GO_BACKGROUND:
				BaseActivity.checkAppIsGoBackground();
				break;
			}
		}
		
	};
	
	/**
	 * 退出 App
	 * @param context
	 */
	public static void killAllActivityAndForwardToSplash(final Context context) {
		// Clears XApp's current activity, then finishes only the tab activity held by XApp, if one
		// is set.
		XApp.setCurActivity(null);
		Activity img_curTab = XApp.getTabActivity();
		if (img_curTab != null) {
			img_curTab.finish();
		}
	}
	/**
	 * 退出 App
	 * @param intent
	 */
	@RequiresApi(api = Build.VERSION_CODES.Q)
	protected void onAppExit(Intent intent) {
		// The guard avoids finishing twice; finish here is the override below, so an exit
		// broadcast can still return the user to fromPackage's task.
		if(!isFinishing()){
			finish();
		}
	}
    private static boolean mFirstOnResume = true;
	private static boolean mFirstCheckUpdate = false;

	/**
	 * Kept in a field so the same instance is passed to registerReceiver in onCreate and
	 * unregisterReceiver in onDestroy.
	 */
	private final BroadcastReceiver mExitAppReceiver = new BroadcastReceiver() {

		@RequiresApi(api = Build.VERSION_CODES.Q)
        @Override
		public void onReceive(Context context, Intent intent) {
			BaseActivity.this.onAppExit(intent);
		}
	};

	@Override
	protected void attachBaseContext(Context newBase) {
		// Passes the context through XApp.updateLanguage before attaching it, so later resource
		// lookups go through the returned context.
		super.attachBaseContext(XApp.self().updateLanguage(newBase));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before any setContentView, which subclasses call after
		// super.onCreate returns.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A theme_id of 0 keeps the theme declared for the activity.
		if(XApp.self().theme_id != 0) {
			setTheme(XApp.self().theme_id);
		}
		final IntentFilter exitFilter = new IntentFilter(INTENT_ACTION_EXIT_APP);
		exitFilter.addCategory(Intent.CATEGORY_DEFAULT);
		registerReceiver(mExitAppReceiver, exitFilter);

		mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		parseBaseIntent();

		// Runs XApp's delayed task runner on a TemporaryThreadManager thread instead of the UI
		// thread, only while XApp reports it has not run yet.
		if (!XApp.isRunDelayTask()) {
            Runnable runnable=new Runnable() {
                @Override
                public void run() {
                    XApp.getDelayTaskRunner().run();
                }
            };
            TemporaryThreadManager.get().start(runnable);
		}

		buildPreActivityPageId();
		XLog.d("on BaseCreate----"+this);
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
	}

	private void parseBaseIntent() {

		final Bundle bun = getIntent().getExtras();

		if (null == bun) {
			return;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// If another BaseActivity resumes within 100 ms, its onResume removes this message and no
		// check runs.
		mMainHandler.sendEmptyMessageDelayed(CHECK_APP_GO_BACKGROUND, 100);

		// Dismisses the dialog given to setDialog; the reference is kept, so the same dialog is
		// dismissed again on later pauses.
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// removeMessages drops every pending check on the shared handler, including one posted by
		// a different activity's onPause.
		mMainHandler.removeMessages(CHECK_APP_GO_BACKGROUND);
        // Marks the app as in front at once rather than waiting for a task check.
        setFront();
		XApp.setCurActivity(this);
		XLog.d("on onResume----"+this);
        // Start of the 80 ms window used by checkFastClick.
        lastResumeTime = System.currentTimeMillis();
	}

	@Override
	protected void onStart() {
		super.onStart();
		XLog.d("on BaseStart----"+this);
		// BrowserActivity never reports exposure here; other activities report only when
		// getActivityPageId is positive.
		if (!(this instanceof BrowserActivity)) {
			if (activityNeedAutoExposure()) {
				activityExposureReport();
			}
		}
		isStart = true;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only logs the action, data and extras of the current intent; nothing is re-parsed on
		// restart.
		final Intent intent = getIntent();

		if (null != intent) {
			final String action = intent.getAction();
			final String data = intent.getDataString();
			final Bundle bun = intent.getExtras();

			XLog.d("action:" + action);
			XLog.d("data:" + data);
			XLog.d("bun:" + bun);
		}
	}

	protected void setFront(){
		// Called on every resume; subclasses can override it to change or skip the foreground
		// update.
		XApp.self().setAppFront(true, 0);
	}

	@Override
	protected void onStop() {
		XLog.d("on onStop----"+this);
		isStart = false;
		// The retry-login dialog is dismissed only if showing, and the reference is dropped in
		// both branches.
		if(mRetryLoginDialog != null && mRetryLoginDialog.isShowing()) {
			mRetryLoginDialog.dismiss();
			mRetryLoginDialog = null;
		} else {
			mRetryLoginDialog = null;
		}
        super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in onCreate; unregistering a receiver that is not registered
		// throws IllegalArgumentException.
		unregisterReceiver(mExitAppReceiver);
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if(newConfig.fontScale != 1) {
			final Resources mResources = getResources();
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public Resources getResources() {
		return super.getResources();
	}
	
	/**
	 * Runs the lifecycle callbacks by hand, including exposure reporting in onStart: going back
	 * calls onStop only when started, coming front calls onStart only when stopped.
	 */
	public void setActivityFrontOrBack(boolean isFront) {
		if(!isFront && isStart) {
			onStop();
		} else if(isFront && !isStart) {
			onStart();
		}
	}

	public int credit_index = 0;
	
	@RequiresApi(api = Build.VERSION_CODES.Q)
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// On a tab activity back returns false without calling super, so this activity does not
		// consume the key.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			final int type = getActivityType();
			if(type == ACTIVITY_TAB) {
				return false;
			}
		}
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// A non-tab activity opened from another package or from a notification finishes
			// directly, letting finish route the user onward.
			if (!TextUtils.isEmpty(fromPackage) || isFromPush) {
				finish();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@RequiresApi(api = Build.VERSION_CODES.Q)
	@Override
	public void finish() {
		// With fromPackage set and GET_TASKS granted, scans up to 10 recent tasks and restarts the
		// first whose base intent belongs to fromPackage, flagged as launched from history; a
		// failed start is ignored.
		if (!TextUtils.isEmpty(fromPackage)
				&& XApp.self().checkCallingOrSelfPermission("android.permission.GET_TASKS") == PackageManager.PERMISSION_GRANTED) {
			final List<ActivityManager.RecentTaskInfo> tasks = ((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE))
					.getRecentTasks(10, ActivityManager.RECENT_WITH_EXCLUDED);
			if (tasks != null) {
				for (ActivityManager.RecentTaskInfo task : tasks) {
					final Intent intent = task.baseIntent;
					if (intent != null
							&& intent.getComponent().getPackageName().equals(fromPackage)) {
						final Intent intent2 = new Intent(intent);
						if (intent2 != null) {
							intent2.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
							try {
								startActivity(intent2);
							} catch (Exception ex) {
							}
						}
						break;
					}
				}
			}
		}
		// Relaunches this app when opened from a notification and either no tab activity exists or
		// one exists while XApp says the app is not in front.
		if (isFromPush
				&& (null == XApp.getTabActivity() || null != XApp
						.getTabActivity() && !XApp.self().isAppFront())) {

			CommonUtil.lanuchApp(XApp.self().getPackageName(), null);
		}
        
		// super.finish always runs, after any relaunch above.
		super.finish();
	}
	
	/**
	 * Subclasses return ACTIVITY_TAB to make onKeyDown leave back unhandled.
	 */
	public int getActivityType() {
		return ACTIVITY_OTHER;
		
	}

	/**
	 * Page id of the screen that opened this one, 0 when the intent carries none.
	 */
	private long mPrePageId = 0;

	public long getActivityPrePageId() {
		return mPrePageId;
	}

	public void setActivityPrePageId(int mPrePageId) {
		this.mPrePageId = mPrePageId;
	}

	protected void buildPreActivityPageId() {
		Intent intent = getIntent();
		mPrePageId = intent.getLongExtra(PARAMS_PRE_ACTIVITY_TAG_NAME, 0);
	}

	/**
	 * Returns 0, so activityNeedAutoExposure is false unless a subclass returns a positive id.
	 */
	public long getActivityPageId() {
		return 0;
	}

	public boolean activityNeedAutoExposure() {
		return getActivityPageId() > 0;
	}

	public void activityExposureReport() {
	}

	public String acticityExposureCfr() {
		return "";
	}

	public String acticityExposureExtraData() {
		return "";
	}


	/**
	 * 判断是否为快速点击
	 * @return
	 */
	public boolean checkFastClick() {
		// True for 80 ms after onResume: with lastResumeTime 1000 and now 1050 the gap 50 gives
		// true, at 1080 it gives false; before any resume the time is 0, so it gives false.
		if ((System.currentTimeMillis() - lastResumeTime) < 80) {
			return true;
		}
		return false;
	}

	protected long lastResumeTime = 0;

	//是否从指定包名来
	protected String fromPackage = "";
	//是否从点击通知栏进来
	protected boolean isFromPush = false;
	protected boolean isFromPackage = false;
	

	public String getSearchTitleText() {
		return "";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds one placeholder item, while onMenuOpened returning false stops the menu from
		// opening.
		menu.add("menu");

		return true;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		return false;
	}



    /**
     * 根据栈顶任务更新 app 的前后台状态
     */
	@TargetApi(Build.VERSION_CODES.Q)
    protected static void checkAppIsGoBackground() {
        // Without GET_TASKS it returns early and leaves the front flag unchanged.
        final int result = XApp.self().checkCallingOrSelfPermission(android.Manifest.permission.GET_TASKS);
        if (result != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        final ActivityManager am = ((ActivityManager) XApp.self().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE));
        
        //此方法需要 GET_TASKS 权限
        final List<ActivityManager.RunningTaskInfo> mRun = am.getRunningTasks(1);
        // getRunningTasks(1) gives the top task; the app counts as in front only when that task's
        // top activity belongs to this package, and a null or empty list changes nothing.
        if (mRun != null && !mRun.isEmpty()) {
            final String mPkgName = mRun.get(0).topActivity.getPackageName();
            //判断栈顶是否为本应用
            if (!mPkgName.equals(XApp.self().getPackageName())) {
                XApp.self().setAppFront(false, 0);
            } else {
            	XApp.self().setAppFront(true, 0);
            }
        }
    }
    
    
    private void statisticStartUp(final String flag) {

    }

	/**
	 * Dialog registered through setDialog and dismissed in onPause.
	 */
	private Dialog mDialog;

	/**
	 * Equality depends only on menuTextId, so two items with the same text and different icons are
	 * equal.
	 */
	class LocalMenuItem {
		public LocalMenuItem(int textId, int iconId) {
			menuTextId = textId;
			menuIconId = iconId;
		}
		
		int menuTextId;
		
		int menuIconId;

		public int getMenuTextId() {
			return menuTextId;
		}

		public void setMenuTextId(int menuTextId) {
			this.menuTextId = menuTextId;
		}

		public int getMenuIconId() {
			return menuIconId;
		}

		public void setMenuIconId(int menuIconId) {
			this.menuIconId = menuIconId;
		}
		
		@Override 
		public boolean equals(final Object obj) {
			if (obj == null) {
				return false;
			}
			
			return ((LocalMenuItem) obj).menuTextId == menuTextId;
		}

	}
	
	
	/**
	 * Dismissed if showing and then dropped in onStop.
	 */
	private AlertDialog mRetryLoginDialog;
	
	
	/**
	 * A null argument is ignored and the earlier dialog stays registered.
	 */
	public void setDialog(Dialog mDialog) {
		if (null != mDialog) {
			this.mDialog = mDialog;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// 请求被取消时 grantResults 为空，按未授权处理
		final boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
		// Each known request code maps to one granted and one denied event; other codes send
		// nothing.
		switch (requestCode) {
			case PermissionsUtil.PERMISSION_READ_CONTACT_REQUEST_CODE:
				if(granted) {
					XApp.sendEvent(EventDispatcherEnum.UI_EVENT_READ_CONTACT_PERMISSION_GRANTED);
				} else {
					XApp.sendEvent(EventDispatcherEnum.UI_EVENT_READ_CONTACT_PERMISSION_DENIED);
				}
				break;
			case PermissionsUtil.PERMISSION_CAMERA_REQUEST_CODE:
                if(granted) {
                    XApp.sendEvent(EventDispatcherEnum.UI_EVENT_CAMERA_PERMISSION_GRANTED);
                } else {
                    XApp.sendEvent(EventDispatcherEnum.UI_EVENT_CAMERA_PERMISSION_DENIED);
                }
			    break;
			case PermissionsUtil.PERMISSION_CALL_REQUEST_CODE:
				if(granted) {
					XApp.sendEvent(EventDispatcherEnum.UI_EVENT_CALL_PERMISSION_GRANTED);
				} else {
					XApp.sendEvent(EventDispatcherEnum.UI_EVENT_CALL_PERMISSION_DENIED);
				}
				break;
			case PermissionsUtil.PERMISSION_READ_EXTERNAL_STORAGE_REQUEST_CODE:
				if(granted) {
					XApp.sendEvent(EventDispatcherEnum.UI_EVENT_READ_EXTERNAL_STORAGE_PERMISSION_GRANTED);
				} else {
					XApp.sendEvent(EventDispatcherEnum.UI_EVENT_READ_EXTERNAL_STORAGE_PERMISSION_DENIED);
				}
				break;
			case PermissionsUtil.PERMISSION_ACCESS_COARSE_LOCATION_REQUEST_CODE:
				if(granted) {
					XApp.sendEvent(EventDispatcherEnum.UI_EVENT_ACCESS_COARSE_LOCATION_PERMISSION_GRANTED);
				} else {
					XApp.sendEvent(EventDispatcherEnum.UI_EVENT_ACCESS_COARSE_LOCATION_PERMISSION_DENIED);
				}
				break;
			case PermissionsUtil.PERMISSION_SMS_SEND_REQUEST_CODE:
				if(granted) {
					XApp.sendEvent(EventDispatcherEnum.UI_EVENT_SMS_SEND_PERMISSION_GRANTED);
				} else {
					XApp.sendEvent(EventDispatcherEnum.UI_EVENT_SMS_SEND_PERMISSION_DENIED);
				}
				break;
			default:
				break;
		}
		
	}



	/**
	 * 登陆
	 */
	public static void loginCheck(final Context context) {
		// Opens the page named login through IntentUtils; it does not test the login state itself.
		IntentUtils.forward2Page(context, "login");
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
        // Activity.onTouchEvent only sees touches no view consumed; with a focused view such a
        // touch hides the keyboard and returns that result instead of calling super.
        if (getCurrentFocus() != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            return manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }

	/**
	 * 沉浸式状态栏
	 * @param colorRes
	 */
	protected void setStatusBar(int colorRes) {
		// Lets the window draw the status bar background itself and drops the translucent status
		// flag before the version checks below.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			//LOLLIPOP(21)
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			//修改状态栏颜色
			if (colorRes > 0) {
				// Positive colorRes colours the bar; 0 or below leaves it transparent over the
				// full-screen layout.
				getWindow().setStatusBarColor(getResources().getColor(colorRes));
			} else {
				getWindow().setStatusBarColor(Color.TRANSPARENT);
			}

		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			//KITKAT(19)
			WindowManager.LayoutParams attributes = getWindow().getAttributes();
			// On 19 and 20 the translucent flag is added to the window attributes.
			attributes.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | attributes.flags;

		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//Android6.0(API23)

			// 有背景色时保持浅色状态栏文字，否则使用深色状态栏文字
			if (colorRes > 0 ) {
				// On 23 and above setSystemUiVisibility replaces the flags set earlier, so a light
				// status bar from an earlier call is cleared here.
				getWindow().getDecorView().setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_LAYOUT_STABLE| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			} else {
				// Without a colour LAYOUT_STABLE is dropped and dark status bar icons are
				// requested.
				getWindow().getDecorView().setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
								| View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
			}
		}
	}

}
