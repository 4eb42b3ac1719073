/*
 * Checks one Android runtime permission and responds in one of three ways: an event through
 * XApp.sendEvent, a system permission request, or a popup offering to open settings. Each public
 * checkAndRequest method fixes the permission and its event codes, and its boolean flags choose
 * whether the rationale and denied cases send events or use the built-in fallback. A Settings flag
 * stored under the permission's name marks that the system prompt has been shown once, so the
 * fallback moves from requesting to the settings popup. The remaining helpers open a settings
 * screen where the user can grant permissions, trying several vendor screens in turn.
 */
package com.evteza.gp.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.evteza.gp.XApp;
import com.evteza.gp.XLog;
import com.evteza.gp.component.dialog.XinDialog;
import com.evteza.gp.event.EventDispatcherEnum;

public class PermissionsUtil {

    /**
     * Request codes callers may pass through; they come back as the payload of every event sent
     * here.
     */
    public static final int PERMISSION_CAMERA_REQUEST_CODE = 1;
    public static final int PERMISSION_CALL_REQUEST_CODE = 2;
    public static final int PERMISSION_READ_EXTERNAL_STORAGE_REQUEST_CODE = 4;
    public static final int PERMISSION_ACCESS_COARSE_LOCATION_REQUEST_CODE = 5;
    public static final int PERMISSION_SMS_SEND_REQUEST_CODE = 6;
    public static final int PERMISSION_READ_CONTACT_REQUEST_CODE = 202;

    /**
     * The single-argument-pair form passes false for both flags, so both cases use the fallback.
     */
    public static void checkAndRequestReadExternalStoragePermission(Activity act, int requestCode) {
        // READ_EXTERNAL_STORAGE exists only from API 16, so on older systems nothing is checked
        // and no event, not even the granted one, is sent.
        if (Build.VERSION.SDK_INT >= 16) {
            checkAndRequestReadExternalStoragePermission(act, requestCode, false, false);
        }

    }

    public static void checkAndRequestReadExternalStoragePermission(Activity act, int requestCode, boolean isCallBackOnRationale, boolean isCallBackOnDenied) {
        if (Build.VERSION.SDK_INT >= 16) {
            // A false flag passes 0 in place of an event code, which is below the threshold the
            // javadoc of checkAndRequestPermission gives, so that case uses the fallback.
            checkAndRequestPermission(act, Manifest.permission.READ_EXTERNAL_STORAGE, requestCode, 10512, isCallBackOnRationale ? 10514 : 0, isCallBackOnDenied ? 10515 : 0);
        }
    }


    public static void checkAndRequestReadContactPermission(Activity act, int requestCode) {
        checkAndRequestReadContactPermission(act, requestCode, false, false);
    }

    public static void checkAndRequestReadContactPermission(Activity act, int requestCode, boolean isCallBackOnRationale, boolean isCallBackOnDenied) {
        checkAndRequestPermission(act, Manifest.permission.READ_CONTACTS, requestCode, 10508, isCallBackOnRationale ? 10510 : 0, isCallBackOnDenied ? 10511 : 0);
    }


    public static void checkAndRequestCallPermission(Activity act, int requestCode) {
        checkAndRequestCallPermission(act, requestCode, false, false);
    }

    public static void checkAndRequestCallPermission(Activity act, int requestCode, boolean isCallBackOnRationale, boolean isCallBackOnDenied) {
        checkAndRequestPermission(act, Manifest.permission.CALL_PHONE, requestCode, 10504, isCallBackOnRationale ? 10506 : 0, isCallBackOnDenied ? 10507 : 0);
    }

    public static void checkAndRequestCameraPermission(Activity act, int requestCode) {
        checkAndRequestCameraPermission(act, requestCode, false, false);
    }

    public static void checkAndRequestCameraPermission(Activity act, int requestCode, boolean isCallBackOnRationale, boolean isCallBackOnDenied) {
        checkAndRequestPermission(act, Manifest.permission.CAMERA, requestCode, 10500, isCallBackOnRationale ? 10502 : 0, isCallBackOnDenied ? 10503 : 0);
    }

    public static void checkAndRequestCoarseLocationPermission(Activity act, int requestCode) {
        checkAndRequestCoarseLocationPermission(act, requestCode, false, false);
    }

    public static void checkAndRequestCoarseLocationPermission(Activity act, int requestCode, boolean isCallBackOnRationale, boolean isCallBackOnDenied) {
        checkAndRequestPermission(act, Manifest.permission.ACCESS_COARSE_LOCATION, requestCode, 10516, isCallBackOnRationale ? 10518 : 0, isCallBackOnDenied ? 10519 : 0);
    }


    /**
     * @param activity
     * @param permission      Manifest.permission.xxx
     * @param requestCode
     * @param grantedEvent    event sent when the permission is already granted
     * @param shouldShowEvent if > 10000 send event, else request the permission
     * @param deniedEvent     if > 10000 send event, else show XinDialog
     */
    private static void checkAndRequestPermission(final Activity activity, String permission,
                                                  final int requestCode, final int grantedEvent, final int shouldShowEvent, final int deniedEvent) {
        // Only the granted case always sends an event; the other two send one only when their code
        // passes the UI_EVENT_BEGIN test.
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                if (shouldShowEvent > EventDispatcherEnum.UI_EVENT_BEGIN) {
                    // The request code is sent as payload, so a listener can show its own
                    // explanation and then request the permission itself.
                    XApp.sendEvent(shouldShowEvent, requestCode);
                } else {
                    // Without a rationale event the system prompt is shown again directly.
                    ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                }
            } else {
                // Reached both on a first check and after a permanent denial, since no rationale
                // is due in either case. Without a denied event, the system prompt comes first
                // (the flag under the permission's name, as PhoneUtil keeps it); after that a popup
                // asks whether to go to settings.
                if (deniedEvent > EventDispatcherEnum.UI_EVENT_BEGIN) {
                    XApp.sendEvent(deniedEvent, requestCode);
                } else if (!com.evteza.gp.Settings.get().getBoolean(permission, false)) {
                    com.evteza.gp.Settings.get().set(permission, true);
                    ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                } else {
                    // The popup text names the permission through getPermissionName, so a
                    // permission that method does not know yields a sentence with an empty gap.
                    XinDialog.DialogInfo info = new XinDialog.DialogInfo();
                    info.content = "您缺少" + getPermissionName(permission) + "，是否前去设置？";
                    info.positive = "去设置";
                    info.negative = "取消";
                    info.isCloseOnBack = true;
                    IntentUtils.forward2PopupActivity(activity, info);
                }
            }
        } else {
            // Sent on every check while the permission is held, so listeners must tolerate
            // repeats.
            XApp.sendEvent(grantedEvent, requestCode);
        }
    }


    /**
     * Calls the callback only when the permission is granted; otherwise it does nothing and
     * requests nothing.
     */
    private static void checkPermission(final Activity activity, String permission, final int requestCode, final PhoneUtil.Callback callback) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            callback.onPermissionGet();
        }
    }

    /**
     * Matches by exact string; any permission besides the five listed returns an empty string.
     */
    public static String getPermissionName(String permission) {
        if (TextUtils.equals(Manifest.permission.CAMERA, permission)) {
            return "打开相机权限";
        } else if (TextUtils.equals(Manifest.permission.CALL_PHONE, permission)) {
            return "拨打电话";
        } else if (TextUtils.equals(Manifest.permission.READ_CONTACTS, permission)) {
            return "读取联系人权限";
        } else if (TextUtils.equals(Manifest.permission.READ_EXTERNAL_STORAGE, permission)) {
            return "读取外部存储空间权限";
        } else if (TextUtils.equals(Manifest.permission.ACCESS_COARSE_LOCATION, permission)) {
            return "获取位置信息权限";
        } else {
            return "";
        }

    }

    /**
     * Short-circuit order: MIUI editor, then the package installer's permission screen, then the
     * standard app details page; it returns false only if none of the three starts.
     */
    public static boolean openPermissionActivity(Context cx) {
        return openMiuiPermissionActivity(cx) || openGooglePermissionActivity(cx) || openGoogleAppActvitity(cx);
    }

    public static boolean openGoogleAppActvitity(Context context) {
        Intent intent = new Intent();
        // The package Uri points the details screen at this app.
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        // Each opener checks IntentUtils.hasAbility first and returns false without launching when
        // it rejects the intent.
        if (!IntentUtils.hasAbility(context, intent)) return false;
        context.startActivity(intent);
        return true;
    }

    public static boolean openGooglePermissionActivity(Context context) {
        Intent intent = new Intent("android.intent.action.MANAGE_APP_PERMISSIONS");
        intent.setClassName("com.google.android.packageinstaller", "com.android.packageinstaller.permission.ui.ManagePermissionsActivity");
        // The package name comes from the application object, not the passed context; start
        // failures of any kind are logged and reported as false.
        intent.putExtra("android.intent.extra.PACKAGE_NAME", XApp.self().getPackageName());
        if (!IntentUtils.hasAbility(context, intent)) return false;
        try {
            context.startActivity(intent);
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            XLog.d(e.toString());
            return false;
        }

    }

    public static boolean openMiuiPermissionActivity(Context context) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
        intent.putExtra("extra_pkgname", context.getApplicationInfo().packageName);
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!IntentUtils.hasAbility(context, intent)) return false;
        context.startActivity(intent);
        return true;
    }

    /**
     * The intent names no component, so the system chooses the handler; if none exists the failure
     * is only logged.
     */
    private static void startCmManagePermissionsActivity(Context context) {
        Intent intent = new Intent("android.intent.action.MANAGE_APP_PERMISSIONS");
        intent.putExtra("android.intent.extra.PACKAGE_NAME", context.getApplicationInfo().packageName);
        intent.putExtra("hideInfoButton", true);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException localActivityNotFoundException) {
            XLog.d(" startCmManagePermissionsActivity-No app can handle android.intent.action.MANAGE_APP_PERMISSIONS");
        }
    }

    public interface Callback {
        void onPermissionGet();
    }
}
