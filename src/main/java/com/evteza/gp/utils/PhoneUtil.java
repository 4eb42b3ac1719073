/*
 * Helpers that an Android screen calls for device features: screen size, dialing, SMS, clipboard,
 * APK install, and launching camera, gallery, crop and video apps whose results come back to the
 * calling activity's onActivityResult under the passed request or bizCode.
 * getActivyResultMediaFile turns what those apps return into a local File. The permission helpers
 * check a runtime permission and do one of three things: run the Callback at once if it is
 * granted, show the system prompt, or open a popup that guides the user to settings. They choose
 * between the prompt and the popup using a boolean kept in Settings under the permission's own
 * name, which records that the prompt has been shown before. The open*Activity methods try
 * hard-coded settings screens in a fixed order and report through their boolean result whether one
 * was started.
 */
package com.evteza.gp.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import com.evteza.gp.Settings;
import com.evteza.gp.XApp;
import com.evteza.gp.XLog;
import com.evteza.gp.activity.PopupActivity;
import com.evteza.gp.component.dialog.XinDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public final class PhoneUtil {

    /**
     * Permission requests use codes in the 200s and camera or photo results use codes in the 100s;
     * all ten values are distinct, so one result handler can tell them apart.
     */
    public static final int PERMISSION_SMS_SEND_REQUEST_CODE = 205;
    public static final int REQUEST_CODE_ACCESS_COARSE_LOCATION = 204;
    //拍照上传头像裁剪
    public static final int REQUEST_CODE_CROP_PHOTO = 102;
    public static final int REQUEST_CODE_PICK_PHOTO = 103;
    //读取外部空间pick照片
    public static final int REQUEST_CODE_READ_EXTERNAL_STORAGE = 203;
    //通讯录
    public static final int REQUEST_CODE_REQUEST_READ_CONTACT_PERMISSION = 202;
    //电话
    public static final int REQUEST_CODE_REQUEST_CALL_PERMISSION = 201;
    public static final int REQUEST_CODE_TAKE_PHOTO = 100;
    //拍照上传头像
    public static final int REQUEST_CODE_TAKE_PHOTO_FOR_CROP = 101;
    //拍照上传
    public static final int REQUEST_CODE_REQUEST_CAMERA_PERMISSION = 200;

    /**
     * 获取屏幕像素宽度
     *
     * @param context
     * @return
     */
    public static int getScreenWidth(Context context) {
        // Fills a fresh DisplayMetrics from the default display of the window service; the result
        // is in physical pixels, not dp.
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * 获取屏幕像素高度
     *
     * @param context
     * @return
     */
    public static int getScreenHeight(Context context) {
        // Uses the same lookup as getScreenWidth; the height follows the current orientation, so
        // width and height swap on rotation.
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    /**
     *
     * @Description: 跳转到应用市场中该包名的详情页
     * @param context
     * @param packageName
     * @throws Exception
     */
    public static void goShopWithPackageSearch(Context context , String packageName) throws Exception {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id="+ packageName));
        if (intent.resolveActivity(context.getPackageManager())!=null) {
            context.startActivity(intent);
        }else {
            Toast.makeText(context, "您的系统中没有安装应用市场", Toast.LENGTH_SHORT).show();
        }
    }

    public static void makeCall(Context context, String phoneNum) {
        Intent callIntent = new Intent();
        // ACTION_CALL places the call at once and needs the CALL_PHONE permission (see
        // checkAndRequestCallPermission); without it startActivity throws, the catch only prints
        // the error, and no call is made.
        callIntent.setAction(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + phoneNum));
        try {
            context.startActivity(callIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 拨打电话（跳转到拨号界面，用户手动点击拨打）
     *
     * @param phoneNum 电话号码
     */
    public static void dialPhoneNumber(Context context, String phoneNum) {
        // ACTION_DIAL only opens the dialer with the number filled in, so it needs no permission;
        // failures are printed, not passed to the caller.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phoneNum));
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendSMS(String content, String[] phones) {
        // A null or empty array is a no-op; otherwise each number gets its own send with the same
        // content, so three numbers mean three separate messages.
        if (phones == null || phones.length < 1) {
            return;
        }
        for (int i = 0; i < phones.length; i++) {
            sendSMS(content, phones[i]);
        }
    }

    public static void sendSMS(String content, String phone) {

        // Empty content or an empty number returns without sending anything.
        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(phone)) {
            return;
        }
        //获取短信管理器
        android.telephony.SmsManager smsManager = android.telephony.SmsManager.getDefault();
        //拆分短信内容（手机短信长度限制）
        ArrayList<String> divideContents = smsManager.divideMessage(content);
        // divideMessage splits text that is longer than one SMS into parts that are sent together
        // as one multipart message; a short text gives a single part.
        if (divideContents == null || divideContents.size() < 1) {
            return;
        }
        // stripSeparators drops separator characters such as spaces and dashes, e.g. "123-456
        // 7890" becomes "1234567890".
        final String sendNumber = PhoneNumberUtils.stripSeparators(phone);
        try {
            // The null sent and delivery intents mean no status is reported back; this needs
            // SEND_SMS, and any failure is only printed.
            smsManager.sendMultipartTextMessage(sendNumber, null, divideContents, null, null);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 拍照后裁剪
     * @param activity
     * @return
     */
    public static String takePhoto4Crop(Activity activity) {
        XLog.d("takePhoto4Crop...1");
        // Uses the crop bizCode from PicIntentHelper; the caller keeps the returned path, because
        // the photo is written there and the result handler uses it to start the crop.
        return takePhoto(activity, PicIntentHelper.obtainTakePhoto4CropBizCode());
    }

    /**
     * 拍照后裁剪
     * @param activity
     * @return
     */
    public static String takePhoto4Crop(Activity activity, int bizCode) {
        return takePhoto(activity, bizCode);
    }

    /**
     * 拍照
     * @param activity
     * @return
     */
    public static String takePhoto(Activity activity){
        return takePhoto(activity, PicIntentHelper.obtainTakePhotoBizCode());
    }

    /**
     * 拍照
     * @param activity
     * @param bizCode
     * @return
     */
    public static String takePhoto(Activity activity, int bizCode) {
        Uri imageUri = Uri.fromFile(PicIntentHelper.createCameraImageFile(bizCode));
        XLog.d("takePhoto...bizCode" + bizCode + "imageUri" + imageUri.getPath());
        return takePhoto(activity, imageUri, bizCode);
    }

    /**
     * bizCode doubles as the startActivityForResult request code, so the result handler can match
     * the result to the request.
     */
    public static String takePhoto(Activity activity, Uri imageUri, int bizCode) {
        try {
            Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Without an output Uri the camera app chooses where the image goes, and this method
            // returns null instead of a path.
            if (imageUri != null) {
                takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            }
            activity.startActivityForResult(takePhotoIntent, bizCode);
            XLog.d("final....takePhoto...bizCode" + bizCode + "imageUri" + imageUri.getPath());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The path is returned even when starting the camera failed, so the caller cannot assume
        // the file exists.
        return imageUri != null ? imageUri.getPath() : null;
    }

    public static void pickPhoto(Activity activity) {
        pickPhoto(activity, PicIntentHelper.obtainPickPictureBizCode());
    }

    public static void pickPhoto(Activity activity, int bizCode) {
        try {
            Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK);
            pickPhotoIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pickPhotoIntent.setType("image/*");
            activity.startActivityForResult(pickPhotoIntent, bizCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String cropPhoto(Activity activity, String imagePath) {
        return cropPhoto(activity, imagePath, PicIntentHelper.obtainCropPhotoBizCode());
    }

    public static String cropPhoto(Activity activity, String imagePath, int bizCode) {
        return cropPhoto(activity, Uri.fromFile(new File(imagePath)), bizCode);
    }

    /**
     * The action string is not part of the public SDK; if no installed app handles it,
     * startActivity throws and the catch swallows the error.
     */
    public static String cropPhoto(Activity activity, Uri imageUri, int bizCode) {
        try {
            //调用系统裁剪功能
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(imageUri, "image/*");

            // aspectX and aspectY of 1 fix the crop frame to a square.
            intent.putExtra("scale", true);
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            //-- 裁剪并保存到指定Uri
            if (imageUri != null) {
                // The output Uri is the same as the source Uri, so the cropped image is saved back
                // to the location of the original.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            }
            activity.startActivityForResult(intent, bizCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imageUri != null ? imageUri.getPath() : null;
    }


    /**
     * Unlike the photo helpers there is no try/catch here, so ActivityNotFoundException reaches
     * the caller.
     */
    public static void takeVideo(Activity activity, Uri uri, int bizCode) {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if(uri != null){
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        }
        activity.startActivityForResult(intent, bizCode);
    }

    /**
     * @param cameraQuality 质量0-1 用于降低质量，减小大小
     */
    public static void takeVideo(Activity activity, Uri uri, int bizCode, int cameraQuality, int limitTime, int limitSize) {
        // The quality extra takes 0 for low and 1 for high, the duration limit is in seconds, and
        // the size limit is in bytes.
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if(uri != null){
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        }
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, cameraQuality);
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, limitTime);
        intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, limitSize);
        activity.startActivityForResult(intent, bizCode);
    }

    /**
     * Like takeVideo this is not guarded, so a device with no picker throws to the caller.
     */
    public static void pickVideo(Activity activity, int bizCode) {
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        pickIntent.setType("video/*");
        activity.startActivityForResult(pickIntent, bizCode);
    }


    /**
     * 获取来自其他应用的 媒体选择
     * @param context
     * @param imageUrl resultIntent 为空时使用的媒体Uri
     * @param resultIntent
     * @return
     */
    public static File getActivyResultMediaFile(Context context, Uri imageUrl, Intent resultIntent) {
        // Chooses the source Uri: with no result Intent, as when a camera wrote to EXTRA_OUTPUT,
        // it uses the Uri the caller kept; otherwise it uses the Intent's data.
        Uri selectedImage = null;
        if (resultIntent == null) {
            if (imageUrl == null) {
                return null;
            }
            selectedImage = imageUrl;
        } else {
            selectedImage = resultIntent.getData();
        }
        if (selectedImage == null) {
            return null;
        }
        if ("file".equals(selectedImage.getScheme())) {
            File file = new File(selectedImage.getPath());
            return file;
        }

        // For other schemes it asks the provider for the DATA column; loadInBackground runs the
        // query on the calling thread.
        String[] filePathColumn = { MediaStore.Images.Media.DATA };
        Cursor cursor = new CursorLoader(context, selectedImage, filePathColumn, null, null,  null).loadInBackground();
        if (cursor == null) {
            return null;
        }
        // getColumnIndexOrThrow throws IllegalArgumentException if the provider has no DATA
        // column, and the cursor is not closed in that case.
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        // An empty cursor gives a null path, and the method then returns null rather than a File.
        String picturePath = cursor.moveToFirst() ? cursor.getString(column_index) : null;
        cursor.close();
        return picturePath == null ? null : new File(picturePath);
    }

    //-- 复制内容到剪切板
    public static void copyText(Context context, String text) {
        // Puts the text on the clipboard as plain text with no label, then shows a short toast to
        // confirm the copy.
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText(null, text);
        cm.setPrimaryClip(clipData);
        Toast.makeText(context, "已复制到剪切板", Toast.LENGTH_SHORT).show();
    }

    /**
     *安装应用
     */
    public static void installApk(Context context,File file) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }


    /**
     * onPermissionGet runs only when the permission is already granted at check time; a grant
     * given in the system prompt arrives later in the activity's onRequestPermissionsResult, and
     * the code there must continue the work itself.
     */
    public interface Callback {
        void onPermissionGet();
    }

    //-- 1.外部读取空间
    public static void checkAndRequestReadExternalStoragePermission(Activity activity, int requestCode,
                                                                    Callback callback) {
        // On SDK levels below 16 nothing happens, and the callback is not run either.
        if (Build.VERSION.SDK_INT >= 16) {
            checkAndRequestPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE,
                    requestCode, callback);
        }
    }

    //-- 2.通讯录
    public static void checkAndRequestReadContactPermission(Activity activity, int requestCode, Callback callback) {
        // Each wrapper only fixes the permission string; the decision logic is in the private
        // checkAndRequestPermission below.
        checkAndRequestPermission(activity, Manifest.permission.READ_CONTACTS, requestCode, callback);
    }

    //-- 3.手机拨打
    public static void checkAndRequestCallPermission(Activity activity, int requestCode, Callback callback) {
        checkAndRequestPermission(activity, Manifest.permission.CALL_PHONE, requestCode, callback);
    }

    //-- 4.发送短信
    public static void checkAndRequestSmsPermission(Activity activity, int requestCode, Callback callback) {
        checkAndRequestPermission(activity, Manifest.permission.SEND_SMS, requestCode, callback);
    }

    //-- 5.照相
    public static void checkAndRequestCameraPermission(Activity activity, int requestCode, Callback callback) {
        checkAndRequestPermission(activity, Manifest.permission.CAMERA, requestCode, callback);
    }

    //-- 6. 地址信息
    public static void checkAndRequestCoarseLocationPermission(Activity activity, int requestCode, Callback callback) {
        checkAndRequestPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION, requestCode, callback);
    }

    //-- 可继续增加敏感权限~~~

    private static void checkAndRequestPermission(Activity activity, String permission,
                                                  int requestCode, Callback callback) {
        // Three outcomes: if the permission is granted, the callback runs; if the prompt is
        // allowed, it is requested; otherwise a settings-guide popup opens.
        int hasPermission = ContextCompat.checkSelfPermission(activity, permission);
        XLog.d("checkAndRequestPermission " + hasPermission);
        if (hasPermission == PackageManager.PERMISSION_GRANTED) {
            //-- 有权限,跳过请求,调用回调
            callback.onPermissionGet();
            return;
        }

        //-- 没有权限,需要请求权限
        //-- When permission is denied ,and do not want to be asked again
        boolean isAskedPermission = Settings.get().getBoolean(permission, false);
        // The rationale flag is false both before the first request and after the user picks
        // "don't ask again", so the stored asked-flag is what separates these two cases.
        boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        // Trace: on the first call the flag is false, so the prompt is shown; after a plain denial
        // the rationale is true, so the prompt is shown again; after "don't ask again" the
        // rationale is false and the flag is true, so the popup opens.
        if (shouldShow || !isAskedPermission) {
            //-- First time asking for permission
            //-- Denied permission and allow program to request it again
            //-- shouldShowRequestPermissionRationale 如果 true,表示允许程序再次可请求权限,用户之前拒绝,false表示权限被永久拒绝
            Settings.get().set(permission, true);
            // The flag is stored before the prompt is shown, so later calls know the system has
            // already asked once.
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        } else {
            //-- User has denied permission and does not allow request again
            //-- Guide user to setting page to manually open permission
            XinDialog.DialogInfo dialogInfo = new XinDialog.DialogInfo();
            // The dialog text inserts getPermissionName(permission); the popType tells
            // PopupActivity which guide layout to show.
            dialogInfo.content = "您缺少" + getPermissionName(permission) + "，是否前去设置？";
            dialogInfo.positive = "去设置";
            dialogInfo.negative = "取消";
            dialogInfo.isCloseOnBack = true;
            dialogInfo.popType = PopupActivity.POP_PAY_PERMISSION_GUIDE;
            IntentUtils.forward2PopupActivity(activity, dialogInfo);
        }
    }

    /**
     * Unlike the private overload this one keeps no asked flag, so a permission that was never
     * requested (rationale false) goes straight to the caller's dialog instead of the system
     * prompt.
     */
    public static void checkAndRequestPermission(Activity activity, String permission,
                                                 int requestCode, XinDialog.DialogInfo dialogInfo, Callback callback) {
        int hasPermission = ContextCompat.checkSelfPermission(activity, permission);
        if (hasPermission == PackageManager.PERMISSION_GRANTED) {
            //-- 有权限,跳过请求,调用回调
            callback.onPermissionGet();
        } else {
            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            if (shouldShow) {
                //-- Denied permission and allow program to request it again
                //-- shouldShowRequestPermissionRationale 如果 true,表示允许程序再次可请求权限,用户之前拒绝,false表示权限被永久拒绝
                ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
            } else {
                //-- User has denied permission and does not allow request again
                IntentUtils.forward2PopupActivity(activity, dialogInfo);
            }
        }
    }

    //-- 6. 定位信息
    public static void checkCoarseLocationPermission(Activity activity, int requestCode, Callback callback) {
        // Does the same as checkAndRequestCoarseLocationPermission.
        checkAndRequestPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION, requestCode, callback);
    }

    /**
     * Camera and write-storage are checked together; the callback runs only when both are already
     * granted.
     */
    public static void checkAndRequestCameraStoragePermission(Activity activity, int requestCode, Callback callback) {
        final String cameraPermission = Manifest.permission.CAMERA;
        final String storagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int cameraPermiss = ContextCompat.checkSelfPermission(activity, cameraPermission);
        int storagePermiss = ContextCompat.checkSelfPermission(activity, storagePermission);
        if (cameraPermiss == PackageManager.PERMISSION_GRANTED && storagePermiss == PackageManager.PERMISSION_GRANTED) {
            //-- 有权限,跳过请求,调用回调
            callback.onPermissionGet();
        } else {
            // Only the denied permissions are collected, so the prompt or the popup names just
            // those.
            List<String> deniedPermissions = new ArrayList<>();
            if (cameraPermiss != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(cameraPermission);
            }
            if(storagePermiss != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(storagePermission);
            }
            boolean shouldShow = false;
            //-- shouldShowRequestPermissionRationale 如果 true,表示允许程序再次可请求权限,用户之前拒绝,false表示权限被永久拒绝
            if ((cameraPermiss != PackageManager.PERMISSION_GRANTED && mayAsk(activity, cameraPermission))
                    || (storagePermiss != PackageManager.PERMISSION_GRANTED && mayAsk(activity, storagePermission))) {
                shouldShow = true;
            }
            if (shouldShow) {
                // Every requested permission is marked as asked, matching what the
                // single-permission flow stores.
                for (String denied : deniedPermissions) {
                    Settings.get().set(denied, true);
                }
                //-- First time asking for permission
                ActivityCompat.requestPermissions(activity, deniedPermissions.toArray(new String[0]), requestCode);
            } else {
                //-- Guide user to setting page to manually open permission
                XinDialog.DialogInfo dialogInfo = new XinDialog.DialogInfo();
                StringBuilder stringBuilder = new StringBuilder();
                // Joins the display names with "、", e.g. two denied permissions give "A、B" in the
                // popup text.
                for (int pIndex = 0; pIndex < deniedPermissions.size(); pIndex++) {
                    if (pIndex != 0) {
                        stringBuilder.append("、");
                    }
                    stringBuilder.append(getPermissionName(deniedPermissions.get(pIndex)));
                }
                dialogInfo.content = "您缺少" + stringBuilder + "，是否前去设置？";
                dialogInfo.positive = "去设置";
                dialogInfo.negative = "取消";
                dialogInfo.isCloseOnBack = true;
                dialogInfo.popType = PopupActivity.POP_PAY_PERMISSION_GUIDE;
                IntentUtils.forward2PopupActivity(activity, dialogInfo);
            }
        }
    }

    /**
     * As in checkAndRequestPermission: the system prompt may be shown when a rationale is allowed
     * or the flag under the permission's name says it was never asked.
     */
    private static boolean mayAsk(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
                || !Settings.get().getBoolean(permission, false);
    }

    /**
     * Maps the permission constants used above to display names for the dialogs; TextUtils.equals
     * also accepts null, and a null or unlisted permission falls through to the final return.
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
        } else if (TextUtils.equals(Manifest.permission.SEND_SMS, permission)) {
            return "发送短信权限";
        }
        return "";
    }


    public static boolean openSimSettingActivity(Context context) {
        // The || short-circuits, so the general settings screen opens only when the SIM screen
        // could not be started.
        return openSimSetting(context) || openSetting(context);
    }

    public static boolean openSimSetting(Context context) {
        boolean result = false;
        try {
            Field[] fieldArray = Intent.class.getFields();
            if (fieldArray != null) {
                for (int i = 0; i < fieldArray.length; i++) {
                    XLog.d(fieldArray[i].toGenericString());
                }
            }
            //-- 获取Intent
            Intent intent = new Intent(Intent.ACTION_MAIN);
            //-- 进入SIM卡设置界面
            ComponentName com = new ComponentName("com.android.settings", "com.android.settings.SubSettings");
            // ACTION_MAIN with an explicit settings component is meant to open the SIM settings
            // page directly.
            intent.setComponent(com);
            //-- 启动Activity
            if (!(context instanceof Activity)) {
                //-- 非Activity 启动startActivity,需要加
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            // Returns false without starting anything when IntentUtils.hasAbility rejects the
            // intent, so the caller can try its fallback.
            if (!IntentUtils.hasAbility(context, intent)) {
                return false;
            }

            context.startActivity(intent);
            // result turns true only after startActivity returns; an exception leaves it false.
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static boolean openPermissionActivity(Context context) {
        XLog.d("openPermissionActivity " + context);
        // Tries three screens in order and stops at the first one that starts: a vendor permission
        // editor, the package-installer permission screen, then the app-details page.
        return openMiuiPermissionActivity(context)
                || openGooglePermissionActivity(context)
                || openGoogleAppActvitity(context);
    }

    public static boolean openSetting(Context context) {
        Intent intent = new Intent();
        // Opens the top-level system settings; a non-Activity context needs FLAG_ACTIVITY_NEW_TASK
        // to start an activity.
        intent.setAction("android.settings.SETTINGS");
        if (!(context instanceof Activity)) {
            //-- 非Activity 启动startActivity,需要加
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        if (!IntentUtils.hasAbility(context, intent)) {
            return false;
        }

        context.startActivity(intent);
        return true;
    }

    public static boolean openGoogleAppActvitity(Context context) {
        XLog.d("on openGoogleAppActvitity--->>>>>>>>>>>>>>>>>>>");
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        // Uri.fromParts gives package:<this app's package>, which points the app-details screen at
        // this app.
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));

        //-- 判断是否存在Activity能执行
        if (!IntentUtils.hasAbility(context, intent)) {
            return false;
        }

        context.startActivity(intent);
        return true;
    }

    public static boolean openGooglePermissionActivity(Context context) {
        XLog.d("on openGooglePermissionActivity--->>>>>>>>>>>>>>>>>>>");
        //-- 创建跳转到指定app权限界面的Intent
        Intent intent = new Intent("android.intent.action.MANAGE_APP_PERMISSIONS");
        intent.setClassName("com.google.android.packageinstaller", "com.android.packageinstaller.permission.ui.ManagePermissionsActivity");
        // The package name comes from XApp.self(), not from the passed context.
        String packageName = XApp.self().getPackageName();
        intent.putExtra("android.intent.extra.PACKAGE_NAME", packageName);

        //-- 判断是否存在Activity能执行
        if (!IntentUtils.hasAbility(context, intent)) {
            return false;
        }

        try {
            // Any Throwable from startActivity is logged and reported as false, so the chain in
            // openPermissionActivity moves on to the next screen.
            context.startActivity(intent);
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            XLog.d(e.toString());
        }
        return false;
    }

    public static boolean openMiuiPermissionActivity(Context context) {
        XLog.d("on openMiuiPermissionActivity--->>>>>>>>>>>>>>>>>>>");
        //-- 创建跳转到指定app权限界面的Intent
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        // An explicit class name targets one fixed component; extra_pkgname tells it which app's
        // permissions to show.
        intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
        String packageName = XApp.self().getPackageName();
        intent.putExtra("extra_pkgname", packageName);

        if (!(context instanceof Activity)) {
            //-- 非Activity 启动startActivity,需要加
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        //-- 判断是否存在Activity能执行
        if (!IntentUtils.hasAbility(context, intent)) {
            return false;
        }
        //-- 启动跳转指定app权限Activity
        context.startActivity(intent);
        return true;
    }

    private static boolean startCmManagePermissionsActivity(Context context) {
        XLog.d("on startCmManagePermissionsActivity--->>>>>>>>>>>>>>>>>>>");
        try {
            // Sends MANAGE_APP_PERMISSIONS with no explicit component, with an extra asking the
            // screen to hide its info button.
            Intent intent = new Intent("android.intent.action.MANAGE_APP_PERMISSIONS");
            intent.putExtra("android.intent.extra.PACKAGE_NAME", XApp.self().getPackageName());
            intent.putExtra("hideInfoButton", true);
            if (!IntentUtils.hasAbility(context, intent)) {
                return false;
            }

            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException localActivityNotFoundException1) {
            XLog.d(" startCmManagePermissionsActivity-No app can handle android.intent.action.MANAGE_APP_PERMISSIONS");
        }
        return true;
    }

}
