/*
 * Application subclass that does its setup only in the process whose name equals the package.
 * There it connects the event dispatcher to its controller, sets up the HTTP and image-loading
 * libraries, and starts the media, DDP, discovery and BLE services. When the stored version code
 * differs from the running one, it first does per-version bookkeeping on a worker thread. Activity
 * lifecycle callbacks count started activities to detect moves to foreground or background, send
 * events through the static sendEvent helpers, and restart the services after a return to
 * foreground. Static fields hold the instance, current activities, update flags and a one-shot
 * delay-task flag, so self() and sendEvent need onCreate and init to have run first.
 */
package com.evteza.gp;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.support.annotation.RequiresApi;

import com.evteza.gp.activity.BaseActivity;
import com.evteza.gp.bluetooth.BleService;
import com.evteza.gp.ddp.DdpService;
import com.evteza.gp.e131.DeviceDiscoveryService;
import com.evteza.gp.event.EventController;
import com.evteza.gp.event.EventDispatcher;
import com.evteza.gp.event.EventDispatcherEnum;
import com.evteza.gp.manager.SystemEventManager;
import com.evteza.gp.music.MediaService;
import com.evteza.gp.utils.DataUpdater;
import com.evteza.gp.utils.FileUtil;
import com.evteza.gp.utils.ProcessUtils;
import com.evteza.gp.utils.TemporaryThreadManager;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.yolanda.nohttp.NoHttp;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Registered as the application class, so onCreate runs before any activity or service of the
 * process.
 */
public class XApp extends Application {
    public static final int MAIN_PROCESS = 0;
    private static XApp mApp;

    /**
     * The self-update flags are plain static fields shared by the whole process; only
     * isForceSelfUpdate is volatile for cross-thread reads.
     */
    public static boolean versionAutoCheck = true;
    public static boolean versionChecked = false;
    public static volatile boolean isForceSelfUpdate = false;
    public static boolean isNeedSelfUpdate = false;

    private EventController  mEventController;
    private EventDispatcher  mEventDispatcher;
    /**
     * Stays -1 in every process except the main one, where init sets it to MAIN_PROCESS;
     * onLowMemory checks it.
     */
    private int mProcessFlag = -1;
    private boolean isAppFront = false;
    public long mainThrID;
    long start = 0;
    private boolean isFirstRunThisVersion = false;
    /**
     * Starts true and is cleared by setLauch, which limits bFirstLaunch to the first launch of a
     * new version.
     */
    private boolean isLauch = true;

    public volatile int theme_id = 0;
    public DisplayImageOptions opt = null;

    /**
     * 0 is normal; 1 makes the next activity start skip foreground handling once and resets itself
     * to 0.
     */
    public static int runMode = 0;

    /**
     * A forced update applies only when an update is also needed; either flag alone gives false.
     */
    public static boolean MustSelfUpdate() {
        return isForceSelfUpdate && isNeedSelfUpdate;
    }


    String tag = "XAPP";
    public String l = "";
    /**
     * Scans running processes for one named exactly like the package with foreground importance,
     * so only the main process counts. A null process list is treated as background.
     */
    public static boolean isAppForeground(Context context) {
        ActivityManager  activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the saved language, or the system locale's language when none is saved. From API 17 it
     * returns a new context built from a copied configuration; older versions change the given
     * context's resources in place and return that same context.
     */
    public Context updateLanguage(Context c) {
        String lang = Settings.get().getLang();
        if (lang.isEmpty()) {
            lang = getResources().getConfiguration().locale.getLanguage();
        }
        Locale locale = Locale.forLanguageTag(lang);
        Resources res = c.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        if (Build.VERSION.SDK_INT >= 17) {
            config.setLocale(locale);
            c = c.createConfigurationContext(config);
        } else {
            config.locale = locale;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        return c;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        startupStatTimeStart();
        mApp = this;
        runMode = 0;
        // Stored so other code can tell whether it runs on the main thread.
        mainThrID = Thread.currentThread().getId();
        String pkg = getPackageName();
        String cur = ProcessUtils.getProcessName(Process.myPid());
        // If the first lookup gives null or a name outside this package, a second lookup that uses
        // the context is tried.
        if (cur == null || !cur.startsWith(pkg)) {
            cur = ProcessUtils.getProcessName(this, Process.myPid());
        }
        // Secondary processes such as ":service" ones skip init and service startup, so their
        // dispatcher stays null.
        if (cur != null && pkg != null && cur.equals(pkg)) {
            init();
            try {
                // Any error in version handling is only printed, so application creation still
                // finishes.
                processFirstRun();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        // Registered in every process, after init in the main one.
        registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
    }

    /**
     * Number of started but not yet stopped activities; it moves from 0 to 1 when the app comes to
     * the front.
     */
    private int activityNumber = 0;
    private boolean isNotFirstAct = false;
    Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            XLog.d(tag, "onActivityStarted:" + activity.getLocalClassName() + " RunMode:" + runMode);
            // The count is raised even when runMode skips the rest, which keeps starts and stops
            // balanced.
            activityNumber++;
            if (runMode == 1) {
                runMode = 0;
                return;
            }
            if (activityNumber == 1) {
                XLog.d("XAPP", "app回到前台");
                XApp.sendEvent(EventDispatcherEnum.UI_EVENT_FORGROUND);
                // On the very first foreground, services are already being started by onCreate. On
                // later returns they are restarted on a new thread after a 500 ms pause.
                if (isNotFirstAct) {
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            try {
                                Thread.sleep(500);
                            } catch (Exception e) {
                            }
                            XApp.this.start_service();
                        }
                    }.start();
                }
                isNotFirstAct = true;
            }
            XLog.d(tag, "START:" + String.valueOf(activityNumber));
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            XLog.d(tag, "onActivityStopped:" + activity.getLocalClassName() + " RunMode:" + runMode);
            activityNumber--;
            // While runMode is not 0, stops only update the count and send no background event.
            if (runMode != 0)
                return;
            if (activityNumber == 0) {
                XLog.d("XAPP", "切换到后台");
                XApp.sendEvent(EventDispatcherEnum.UI_EVENT_BACKGROUND);
            }
            XLog.d(tag, "STOP:" + String.valueOf(activityNumber));
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    /**
     * Called at startup and after each later return to foreground; starting an already running
     * service only delivers another start command to it.
     */
    public void start_service() {
        Intent service = new Intent(getApplicationContext(), MediaService.class);
        startService(service);
        startService(new Intent(getApplicationContext(), DdpService.class));
        startService(new Intent(getApplicationContext(), DeviceDiscoveryService.class));
        startService(new Intent(getApplicationContext(), BleService.class));
    }

    public static String getResString(int resid) {
        return self().getString(resid);
    }

    /**
     * Compares the stored version code (default 0) with the running one. Example: stored 5,
     * running 6, h_version -1: the worker saves h_version 5 and the old current QUA as history,
     * then sets c_version to 6 and stores the new QUA. startUp runs on that thread even if this
     * bookkeeping throws.
     */
    private void processFirstRun() {
        final int c_version = Settings.get().getInt("c_version", 0);
        final int runVersionCode = Global.getAppVersionCode();
        if (runVersionCode != c_version) {
            isFirstRunThisVersion = true;
            TemporaryThreadManager.get().start(new Runnable() {
                @Override
                public void run() {
                    int h_version = Settings.get().getInt("h_version", -1);
                    // Only a newer previous version overwrites the history. On a fresh install
                    // c_version 0 is still greater than the default -1.
                    if (c_version > h_version) {
                        String qua = Settings.get().getString("key_current_qua", "");
                        Settings.get().set("h_version", c_version);
                        Settings.get().set("key_history_qua", qua);
                    }
                    try {
                        doFirstRunLogic();
                        Settings.get().set("c_version", runVersionCode);
                        // Global must be initialized before its QUA is read and saved.
                        if (!Global.hasInit()) {
                            Global.init();
                        }
                        Settings.get().set("key_current_qua", Global.getQUA());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    startUp();
                }
            });
        } else {
            this.isFirstRunThisVersion = false;
            startUp();
        }
    }

    public boolean isFirstRunThisVersion() {
        return this.isFirstRunThisVersion;
    }

    public void setLauch() {
        this.isLauch = false;
    }

    /**
     * True only during the first launch after a version change, until setLauch is called.
     */
    public boolean bFirstLaunch() {
        return this.isFirstRunThisVersion && this.isLauch;
    }

    private void startUp() {
        start_service();
    }

    public void startupStatTimeStart() {
        start = System.currentTimeMillis();
    }

    /**
     * Measures time since startupStatTimeStart. Resetting start to 0 makes every later call return
     * at once until the timer is started again.
     */
    public void onBootDone() {
        if (start == 0)
            return;
        long s = System.currentTimeMillis();
        long sc = s - start;
        TemporaryThreadManager.get().start(new Runnable() {
            @Override
            public void run() {
            }
        });
        start = 0;
    }

    private void doFirstRunLogic() throws IOException {
    }

    /**
     * Sends a broadcast in the default category instead of finishing activities directly;
     * activities that listen for the action close themselves.
     */
    public void killAllBaseActivity() {
        Intent exitIntent = new Intent("com.hilinli.action.EXIT_APP");
        exitIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(exitIntent);
    }

    public void exit() {
        killAllBaseActivity();
        killProcess();
    }

    /**
     * The Handler uses the calling thread's looper. The 500 ms delay lets the exit broadcast go
     * out before the process is killed.
     */
    private void killProcess() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                Process.killProcess(Process.myPid());
            }
        }, 500);
    }

    public void onLowMemory() {
        super.onLowMemory();
        // Only the main process, where init ran, forwards low-memory notices to the system event
        // manager.
        if (mProcessFlag == MAIN_PROCESS) {
            SystemEventManager.getInstance().onLowMemory();
        }
    }

    public void init() {
        mProcessFlag = MAIN_PROCESS;
        // The dispatcher sends its messages to the controller, so every sendEvent call ends up in
        // EventController.
        mEventDispatcher = EventDispatcher.getInstance(null);
        mEventController = EventController.getInstance();
        mEventDispatcher.setListener(mEventController);
        NoHttp.init(this);
        File cacheFile = new File(FileUtil.getPicDir());
        // Memory cache is limited to 4 MB with one size per image. Newer requests load first
        // (LIFO), and downloads use a 10 s connect and 20 s read timeout. Files are saved under
        // the picture directory with MD5 names.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .memoryCacheExtraOptions(1200, 1600)
                .threadPoolSize(3)
                .threadPriority(3)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .memoryCache(new UsingFreqLimitedMemoryCache(4 * 1024 * 1024))
                .memoryCacheSize(4 * 1024 * 1024).diskCacheSize(80 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .diskCache(new UnlimitedDiskCache(cacheFile))
                .imageDownloader(new BaseImageDownloader(this, 10000, 20000)).build();
        ImageLoader.getInstance().init(config);
        // Shared display options for callers: images are cached in memory and on disk, EXIF
        // orientation is honored, and images are scaled exactly at ARGB_8888.
        opt = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.ARGB_8888).build();
    }

    public static XApp self() {
        return mApp;
    }

    /**
     * All sendEvent variants need init to have run in this process, because they post to the
     * dispatcher that init created.
     */
    public static void sendEvent(int msgID, Object pData) {
        EventDispatcher dispatcher = XApp.self().getEventDispatcher();
        dispatcher.sendMessage(dispatcher.obtainMessage(msgID, pData));
    }

    public static void sendEvent(int msgID, int pData1, int pData2, Object pData) {
        EventDispatcher dispatcher = XApp.self().getEventDispatcher();
        dispatcher.sendMessage(dispatcher.obtainMessage(msgID, pData1, pData2, pData));

    }

    public static void sendEvent(int msgID) {
        EventDispatcher dispatcher = XApp.self().getEventDispatcher();
        dispatcher.sendMessage(dispatcher.obtainMessage(msgID, null));
    }

    public EventDispatcher getEventDispatcher() {
        return mEventDispatcher;
    }

    public EventController getEventController() {
        return mEventController;
    }

    public boolean isAppFront() {
        return isAppFront;
    }

    /**
     * Acts only on a real change of state, so repeating the same value does nothing. Going back
     * sends a delayed background event and stops every data updater; coming front sends a delayed
     * front event.
     */
    public void setAppFront(boolean appFront, int delay) {
        if (isAppFront && !appFront) {
            isAppFront = appFront;
            mEventDispatcher.sendMessageDelayed(mEventDispatcher.obtainMessage(EventDispatcherEnum.UI_EVENT_APP_GOBACKGROUND), delay);
            DataUpdater.getInstance().stop_all();
        } else if (!isAppFront && appFront) {
            isAppFront = appFront;
            mEventDispatcher.sendMessageDelayed(mEventDispatcher.obtainMessage(EventDispatcherEnum.UI_EVENT_APP_GOFRONT), delay);
        }
    }

    private static BaseActivity mCurActivity = null;

    public static BaseActivity getCurActivity() {
        return mCurActivity;
    }

    /**
     * The old activity is told it is in the back and the new one that it is in front. Passing the
     * same activity again changes nothing, and passing null only marks the old one as back.
     */
    public static void setCurActivity(BaseActivity activity) {
        if (mCurActivity != null && mCurActivity != activity) {
            mCurActivity.setActivityFrontOrBack(false);
        }
        if (activity != null && mCurActivity != activity) {
            activity.setActivityFrontOrBack(true);
        }
        XApp.mCurActivity = activity;
    }

    private static Activity mTabActivity = null;

    public static Activity getTabActivity() {
        return mTabActivity;
    }

    public static void setTabActivity(Activity activity) {
        XApp.mTabActivity = activity;
    }


    public void checkLang(int languageIndex) {
    }

    /**
     * Sets the delay-task flag once. The check inside the lock on the application instance keeps
     * racing threads from repeating the set. Nothing shown here ever clears the flag.
     */
    private static Runnable delayTaskRunner = new Runnable() {
        @Override
        public void run() {
            if (!isRunDelayTask()) {
                synchronized (XApp.self()) {
                    if (!isRunDelayTask()) {
                        bRunDelayTask = true;
                    }
                }
            }
        }
    };

    public static Runnable getDelayTaskRunner() {
        return delayTaskRunner;
    }

    private static volatile boolean bRunDelayTask = false;

    public static boolean isRunDelayTask() {
        return bRunDelayTask;
    }

    /**
     * Finishes the activity last given to setCurActivity, if there is one.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public static void finishCurrentActivity() {
        BaseActivity curActivity = getCurActivity();
        if (curActivity != null) {
            curActivity.finish();
        }
    }


}
