/*
 * Converts between dp, sp and pixels, reads screen metrics, sets backgrounds, colors and text, and
 * finds where a view sits in its parent chain. Most metric helpers read from XApp's resources, so
 * they need the application to exist. getSpValue and getPxValue share a densityDpi value cached
 * lazily in DEVICE_DENSITY. getChildPos supplies the coordinates used by getRectBlock and
 * getPicBounds. The remaining helpers resolve context-dependent values such as the activity class
 * name and page ids.
 */
package com.evteza.gp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evteza.gp.XApp;
import com.evteza.gp.activity.BaseActivity;

import java.lang.reflect.Field;

public class ViewUtils {
    /**
     * densityDpi cached on first use by getSpValue or getPxValue; 0 means not yet read, and the
     * value is never refreshed afterwards.
     */
    private static float DEVICE_DENSITY = 0;

    public static float getScreenXdpi() {
        return XApp.self().getResources().getDisplayMetrics().xdpi;
    }

    public static float getScreenYdpi() {
        return XApp.self().getResources().getDisplayMetrics().ydpi;
    }

    public static int getScreenDPI() {
        return XApp.self().getResources().getDisplayMetrics().densityDpi;
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest, e.g. 11 dp at density 1.5 gives 16.5 +
        // 0.5 = 17 px.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Same rounding in reverse, e.g. 25 px at density 1.5 gives 16.67 + 0.5, so 17 dp.
        return (int) (pxValue / scale + 0.5f);
    }

    public static int getDpValue(int pxValue) {
        // Treats the input as dp, converts it to px and truncates; non-positive input gives 0.
        if (pxValue > 0)
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pxValue,
                    XApp.self().getResources().getDisplayMetrics());
        else
            return 0;
    }


    /**
     * Scales by densityDpi over the 160 dpi baseline, e.g. 10 at 480 dpi gives 30.
     */
    public static float getSpValue(float dpValue) {
        // ====添加的默认值
        if (DEVICE_DENSITY == 0) {
            DEVICE_DENSITY = XApp.self().getResources().getDisplayMetrics().densityDpi;
        }
        // ===按照:
        // 1dp的像素宽度 在其他密度的屏幕显示->(1dp的宽度 * 该屏幕密度)/默认像素密度，换算成px为(1 * 该屏幕密度)/默认像素密度
        // ===所以其他分辨率的px值为 ~>(dpValue *
        // 240（当前设备的密度）)/160px（应该有的密度），然后再整数后再返回
        return (dpValue * DEVICE_DENSITY) / 160;
    }

    public static int getSpValueInt(float spValue) {
        return (int) getSpValue(spValue);
    }

    /**
     * 字体的sp值
     * @param sp
     * @return
     */
    public static float getSpValueForFont(float sp){

        // Multiplies by scaledDensity, which includes the user's font scale, and adds 0.5 so that
        // the int cast in getSpValueForFontInt rounds to nearest.
        return (sp * XApp.self().getResources().getDisplayMetrics().scaledDensity) + 0.5f;
    }

    /**
     * 设置背景图
     * @param view
     * @param drawableId
     */
    public static void setDarawable(View view, int drawableId){
        int sdk = Build.VERSION.SDK_INT;
        // Above LOLLIPOP the two-argument getDrawable takes a theme, passed as null. From
        // JELLY_BEAN setBackground is used, and older versions fall back to setBackgroundDrawable.
        if (sdk >= Build.VERSION_CODES.JELLY_BEAN) {
            if (sdk > Build.VERSION_CODES.LOLLIPOP) {
                view.setBackground(view.getResources().getDrawable(drawableId,null));
            } else {
                view.setBackground(view.getResources().getDrawable(drawableId));
            }
        }else{
            view.setBackgroundDrawable(view.getResources().getDrawable(drawableId));
        }
    }

    /**
     * 获取颜色值
     * @param context 上下文
     * @param colorResId 颜色id
     * @return color int值
     */
    public static int getColor(Context context,int colorResId){
        // Context.getColor exists from M on; earlier versions go through Resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColor(colorResId);
        }
        return context.getResources().getColor(colorResId);
    }


    /**
     * 字体的sp值 四舍五入后返回整形
     * @param sp
     * @return
     */
    public static int getSpValueForFontInt(float sp){
        return (int) getSpValueForFont(sp);
    }

    /**
     * 针对分辨率的px转换
     * @param pxValue
     * @return
     */
    public static float getPxValue(float pxValue) {
        if (DEVICE_DENSITY == 0) {
            DEVICE_DENSITY = XApp.self().getResources().getDisplayMetrics().densityDpi;
        }
        // Inverse of getSpValue, e.g. 30 px at 480 dpi gives 10.
        return (pxValue * 160) / DEVICE_DENSITY;
    }

    public static int getPxValueInt(float pxValue) {
        return (int) getPxValue(pxValue);
    }

    /**
     * Depth-first search of the parent's subtree. A view counts as its own child, and a parent
     * that is not a ViewGroup matches only itself.
     */
    public static boolean isChildOf(View child, View parent) {
        if (child == parent) {
            return true;
        }
        if (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            int childCount = group.getChildCount();
            for (int i = 0; i < childCount; i++) {
                if (isChildOf(child, group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static Rect getRectBlock(View v) {
        int pos[] = new int[2];
        getChildPos(v, null, pos);
        // Width and height come from the view's current layout, so the rect is empty before
        // layout.
        return new Rect(pos[0], pos[1], pos[0] + v.getWidth(), pos[1] + v.getHeight());
    }

    /**
     * Fills pos[0] and pos[1] with v's offset from parent by summing getLeft and getTop up the
     * parent chain; with a null parent the sums run to the top of the chain. A pos shorter than 2
     * is ignored.
     */
    public static void getChildPos(View v, View parent, int[] pos) {
        if (null == pos || pos.length < 2) {
            return;
        }
        int x = 0, y = 0;
        // The top view, which has no parent, never adds its own offset.
        while (v.getParent() != null) {
            x += v.getLeft();
            y += v.getTop();
            if (v.getParent() == parent) {
                pos[0] = x;
                pos[1] = y;
                // With room for four values, pos[2] and pos[3] take the measured size of the view
                // whose parent is parent, or of the topmost view when parent is null.
                if (pos.length >= 4) {
                    pos[2] = v.getMeasuredWidth();
                    pos[3] = v.getMeasuredHeight();
                }
                break;
            }
            // A parent chain can end in a ViewParent that is not a View; the cast then throws, and
            // the walk stops with the sums so far.
            try {
                v = (View) (v.getParent());
            } catch (ClassCastException e) {
                break;
            }
            if (pos.length >= 4) {
                pos[2] = v.getMeasuredWidth();
                pos[3] = v.getMeasuredHeight();
            }
        }
        // A non-null parent that is never reached leaves pos[0] and pos[1] unchanged.
        if (parent == null) {
            pos[0] = x;
            pos[1] = y;
        }
    }

    public static String getActivityName(Context context) {
        Context c = null;
        // Activity is checked first because it is itself a ContextWrapper and would otherwise be
        // unwrapped; other wrappers are unwrapped one level only.
        if (context instanceof Activity) {
            c = context;
        } else if (context instanceof ContextWrapper) {
            c = ((ContextWrapper) context).getBaseContext();
        } else {
            c = context;
        }

        return c.getClass().getName();
    }

    public static Drawable getDrawable(Context context, DisplayMetrics dm, int resId, int l, int t, int r,
            int b) {
        Drawable d = ContextCompat.getDrawable(context, resId);
        if (d != null) {
            // Bounds are given in dp and converted to px with truncation; a missing drawable is
            // returned as null.
            d.setBounds((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, l, dm),
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, t, dm),
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, r, dm),
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, b, dm));
        }
        return d;
    }

    protected int[] getPicBounds(View v) {
        int[] bounds = new int[4];

        // Padding moves the origin to the content area and shrinks the size, so bounds hold the
        // content's left, top, width and height.
        getChildPos(v, null, bounds);
        bounds[0] += v.getPaddingLeft();
        bounds[1] += v.getPaddingTop();
        bounds[2] = v.getWidth() - v.getPaddingLeft() - v.getPaddingRight();
        bounds[3] = v.getHeight() - v.getPaddingTop() - v.getPaddingBottom();

        return bounds;
    }

    public static int getStatusBarHeight() {
        Class<?> c;
        Object obj;
        Field field;
        int x;
        int statusBarHeight = 0;
        try {
            // Reads the internal dimen resource id by reflection, then resolves it through the app
            // resources; any failure is printed and gives 0.
            c = Class.forName("com.android.internal.R$dimen");
            obj = c.newInstance();
            field = c.getField("status_bar_height");
            x = Integer.parseInt(field.get(obj).toString());
            statusBarHeight = XApp.self().getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusBarHeight;
    }

    public static int getScreenWidth() {
        return XApp.self().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return XApp.self().getResources().getDisplayMetrics().heightPixels;
    }
    
    public static void setText(TextView tv, String text) {
    	// A null view or null text leaves the view unchanged.
    	if (tv == null || text == null) {
    	} else {
    		tv.setText(text);
    	}
    }
    
    public static void setTextClor(Context context, TextView tv, int colorId) {
    	// Non-positive color ids are ignored, since generated resource ids are positive.
    	if (tv == null || colorId <= 0) {
    		
    	} else {
    		tv.setTextColor(ContextCompat.getColor(context,colorId));
    	}
    }
    
    public static Bitmap loadBitmapFromView(View v) {
        if (v == null) {
            return null;
        }
        Bitmap screenshot;
        // The bitmap matches the view's laid-out size; createBitmap rejects a zero width or
        // height, so the view must already be laid out.
        screenshot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(screenshot);
        // Shifting by the negative scroll draws the currently visible part at the bitmap origin.
        c.translate(-v.getScrollX(), -v.getScrollY());
        v.draw(c);
        return screenshot;
    }

    public static long getActivityScene(Context context, int def, boolean preScene) {
        // A BaseActivity supplies the current or previous page id; any other context gets def
        // widened to long.
        if (context instanceof BaseActivity) {
            if (preScene) {
                return ((BaseActivity) context).getActivityPrePageId();
            } else {
                return ((BaseActivity) context).getActivityPageId();
            }
        } else {
            return def;
        }
    }
}
