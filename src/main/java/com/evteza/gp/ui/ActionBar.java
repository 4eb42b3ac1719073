/*
 * Compound title bar that inflates its layout into itself, then reads XML attributes to set the
 * title, the left and right icons, the colours and the bottom divider. The constructor runs
 * initView before initData because initData writes into the child views that initView looks up.
 * The bar is the click listener for its own three image buttons: either left button finishes the
 * hosting Activity, and the right button does nothing until a caller sets a listener. After
 * construction, the public setters change the child views directly, and the set...ClickListener
 * methods replace the built-in handler.
 */
package com.evteza.gp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evteza.gp.R;

/**
 * 自定义态的ActionBar
 */

public class ActionBar extends RelativeLayout implements View.OnClickListener {

    /**
     * Zero serves both as the "no resource" marker for icon ids and as the default style resource
     * passed to obtainStyledAttributes.
     */
    private static final int NO_RES_ID = 0;
    public static final int LEFT_BUTTON_ID = 1;
    public static final int RIGHT_BUTTON_ID = 2;

    private int id_img_left;
    private int id_img_right;
    private RelativeLayout root;
    private String title;
    public TextView tv_title;
    public TextView right_title;
    private ImageView btn_left;
    private ImageView btn_left_2;
    private ImageView btn_right;
    private View bottom_line;
    private int titleColor;
    private int backgroundColor;

    /**
     * Read once in initData from the showLeftBtn, showRightBtn and showBottomLine attributes; the
     * later visibility setters change the views without updating these fields.
     */
    private boolean isLeftBtnShow;
    private boolean isRightBtnShow;

    private boolean isBottomLineShow;

    public ActionBar(Context context, AttributeSet attrs) {
        // Delegates with defStyleAttr 0, so no theme attribute supplies default styling.
        this(context, attrs, NO_RES_ID);
    }

    public ActionBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
        initData(context, attrs, defStyleAttr);
    }

    private void initView() {
        // Because this is passed as the parent, the layout is attached to this view and the call
        // returns this view, so root is the ActionBar itself and the cast holds.
        root = (RelativeLayout) View.inflate(getContext(), R.layout.action_bar, this);
        tv_title = (TextView) root.findViewById(R.id.tv_title);
        right_title = (TextView) root.findViewById(R.id.right_title);
        btn_left = (ImageView) root.findViewById(R.id.btn_left);
        btn_left_2 = (ImageView) root.findViewById(R.id.btn_left_2);
        btn_right = (ImageView) root.findViewById(R.id.btn_right);
        bottom_line = root.findViewById(R.id.bottom_line);
        // Routes all three button clicks to onClick below until a caller installs a different
        // listener.
        btn_left.setOnClickListener(this);
        btn_right.setOnClickListener(this);
        btn_left_2.setOnClickListener(this);
    }

    private void initData(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ActionBar, defStyleAttr, NO_RES_ID);
        title = ta.getString(R.styleable.ActionBar_title);
        // The left icon defaults to the back arrow and the right icon to 0, so without a rightIcon
        // attribute the right button stays hidden even when showRightBtn is true.
        id_img_left = ta.getResourceId(R.styleable.ActionBar_leftIcon, R.mipmap.arrow_back);
        id_img_right = ta.getResourceId(R.styleable.ActionBar_rightIcon, NO_RES_ID);
        isLeftBtnShow = ta.getBoolean(R.styleable.ActionBar_showLeftBtn, true);
        isRightBtnShow = ta.getBoolean(R.styleable.ActionBar_showRightBtn, false);
        isBottomLineShow = ta.getBoolean(R.styleable.ActionBar_showBottomLine, true);
        titleColor = ta.getColor(R.styleable.ActionBar_title_color, getResources().getColor(R.color.text_dark_));
        backgroundColor = ta.getColor(R.styleable.ActionBar_bgColor, getResources().getColor(R.color.action_bar_bg));

        // Every value is copied into a field before the TypedArray is released; it must not be
        // read after recycle.
        ta.recycle();

        // set data
        tv_title.setText(title);
        // A button is shown only when its flag is true and it has an icon. For example,
        // showRightBtn=true with no rightIcon gives an id of 0, and the else branch hides the
        // button with GONE.
        if (isLeftBtnShow && id_img_left != NO_RES_ID) {
            btn_left.setVisibility(View.VISIBLE);
            btn_left.setImageResource(id_img_left);
        } else {
            btn_left.setVisibility(View.GONE);
        }
        if (isRightBtnShow && id_img_right != NO_RES_ID) {
            btn_right.setVisibility(View.VISIBLE);
            btn_right.setImageResource(id_img_right);
        } else {
            btn_right.setVisibility(View.GONE);
        }
        tv_title.setTextColor(titleColor);
        // The background goes on root, which is this view, so it covers the whole bar.
        root.setBackgroundColor(backgroundColor);
        bottom_line.setVisibility(isBottomLineShow ? View.VISIBLE : View.GONE);


    }


    @Override
    public void onClick(View v) {
        // Clicking is switched off while the click is handled and switched back on afterwards;
        // because the handling runs synchronously, this covers only this call.
        v.setClickable(false);
        switch (v.getId()) {
            case R.id.btn_left:
            case R.id.btn_left_2:
                Context context = getContext();
                // Only an Activity context can be finished; with any other context the click does
                // nothing.
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
                break;
            default:
                break;
        }
        v.setClickable(true);
    }


    /**
     * 显示或隐藏左侧按钮
     *
     * @param isShow
     */
    public void showLeftBtn(boolean isShow) {
        // Uses INVISIBLE rather than the GONE used in initData, so the hidden button keeps its
        // space in the layout.
        btn_left.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * 设置右侧题目
     */
    public void setRightTitle(String title) {
        right_title.setText(title);
    }

    /**
     * 显示或隐藏又侧按钮
     *
     * @param isShow
     */
    public void showRightBtn(boolean isShow) {
        btn_right.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * 设置左侧按钮触摸事件
     *
     * @param onBtnClickListener
     */
    public void setLeftBtnClickListener(OnClickListener onBtnClickListener) {
        // btn_left is normally set by initView during construction; this check inflates the layout
        // again only if it is still null.
        if (btn_left == null) {
            initView();
        }
        // This replaces the bar as the left button's listener, so a click no longer finishes the
        // Activity unless the new listener does so.
        btn_left.setOnClickListener(onBtnClickListener);
    }

    /**
     * 设置右侧按钮触摸事件
     *
     * @param onBtnClickListener
     */
    public void setRightBtnClickListener(OnClickListener onBtnClickListener) {
        btn_right.setOnClickListener(onBtnClickListener);
    }

    /**
     * 设置标题文字
     *
     * @param text
     */
    public void setTitle(CharSequence text) {
        tv_title.setText(text);
    }

    /**
     * 设置背景颜色
     *
     * @param color
     */
    public void setBGColor(int color) {
        root.setBackgroundColor(color);
    }

    /**
     * 关闭按钮显示/隐藏
     *
     * @param visibility
     */
    public void setCloseBtnVisibility(int visibility) {
        // Takes a View visibility constant (VISIBLE, INVISIBLE or GONE) for the second left
        // button, which by default also finishes the Activity.
        btn_left_2.setVisibility(visibility);
    }

    /**
     * 左按钮显示/隐藏
     *
     * @param visibility
     */
    public void setLeftBtnVisibility(int visibility) {
        btn_left.setVisibility(visibility);
    }

    /**
     * 设置右边按钮显示/影藏
     *
     * @param visibility
     */
    public void setRightBtnVisibility(int visibility) {
        btn_right.setVisibility(visibility);
    }
}
