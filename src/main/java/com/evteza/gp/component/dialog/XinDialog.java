/*
 * A FrameLayout used as a popup body, built from a DialogInfo. The two-argument constructor picks
 * one of four layouts, based on whether the title and the negative text are empty. The
 * three-argument constructor takes a given layout instead. initView then fills whichever of the
 * title, content, ensure and cancel views that layout has. A click runs the matching listener, may
 * finish the host Activity, and posts a popup event carrying popType. With a null info, nothing is
 * inflated and clicks are ignored.
 */
package com.evteza.gp.component.dialog;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evteza.gp.R;
import com.evteza.gp.XApp;
import com.evteza.gp.event.EventDispatcherEnum;
import com.evteza.gp.music.HandlerUtils;

import java.io.Serializable;

public class XinDialog extends FrameLayout implements View.OnClickListener {
    protected DialogInfo info;
    protected TextView tv_content;
    protected TextView tv_title;
    protected TextView btn_negative;
    protected TextView btn_positive;

    /**
     * Nothing is inflated and every view field stays null; the text-size and color setters check
     * for null, so calling them is harmless.
     */
    public XinDialog(@NonNull Context context) {
        super(context);
    }

    public XinDialog(Context context, DialogInfo dialogInfo) {
        super(context);
        info = dialogInfo;
        if (info == null) {
            return;
        }
        boolean contains_title, contains_left_button;
        if (TextUtils.isEmpty(info.title)) {
            contains_title = false;
        } else {
            contains_title = true;
        }
        if (TextUtils.isEmpty(info.negative)) {
            contains_left_button = false;
        } else {
            contains_left_button = true;
        }
        // For example, the title "Update" with an empty negative text gives
        // dialog_contains_title_one_btn, while no title and the negative text "No" gives
        // dialog_no_title_two_btn.
        if (!contains_title) {
            if (!contains_left_button) {
                inflate(getContext(), R.layout.dialog_no_title_one_btn, this);
            } else {
                inflate(getContext(), R.layout.dialog_no_title_two_btn, this);
            }
        } else {
            if (!contains_left_button) {
                inflate(getContext(), R.layout.dialog_contains_title_one_btn, this);
            } else {
                inflate(getContext(), R.layout.dialog_contains_title_two_btn, this);
            }
        }
        initView();
    }

    /**
     * Any layout works, as long as it uses the ids title, content, ensure and cancel for the views
     * it wants bound; missing ones are skipped.
     */
    public XinDialog(Context context, @LayoutRes int resLayout, DialogInfo dialogInfo) {
        super(context);
        info = dialogInfo;
        if (info == null) {
            return;
        }
        inflate(getContext(), resLayout, this);
        initView();
    }

    private void initView() {
        tv_title = findViewById(R.id.title);
        if (tv_title != null) {
            if (info != null) {
                if (info.title != null) {
                    // Html.fromHtml treats plain newlines as spaces, so each one becomes <br> to
                    // keep the line breaks; the text is parsed as HTML, so tags in it take effect.
                    String html = info.title.replace("\n", "<br>");
                    tv_title.setText(Html.fromHtml(html));
                }
            }
        }
        tv_content = findViewById(R.id.content);
        if (tv_content != null) {
            if (info != null) {
                if (info.content != null) {
                    String html = info.content.replace("\n", "<br>");
                    tv_content.setText(Html.fromHtml(html));
                }
            }
        }
        btn_positive = findViewById(R.id.ensure);
        if (btn_positive != null) {
            // info cannot be null here, because both constructors return before initView when it
            // is null. An empty positive text keeps the layout's own label.
            if (!TextUtils.isEmpty(info.positive)) {
                btn_positive.setText(info.positive);
            }
            btn_positive.setOnClickListener(this);
        }
        btn_negative = findViewById(R.id.cancel);
        if (btn_negative != null) {
            if (!TextUtils.isEmpty(info.negative)) {
                btn_negative.setText(info.negative);
            }
            btn_negative.setOnClickListener(this);
        }
    }

    /**
     * @param unit    字号单位
     * @param sp_size 文字大小
     */
    public void setContentTextSize(int unit, float sp_size) {
        if (tv_content != null) {
            tv_content.setTextSize(unit, sp_size);
        }
    }

    /**
     * "Right" means the positive (ensure) button and "left" the negative (cancel) one.
     */
    public void setRightTextColor(@ColorInt int color) {
        if (btn_positive != null) {
            btn_positive.setTextColor(color);
        }
    }

    public void setLeftTextColor(@ColorInt int color) {
        if (btn_negative != null) {
            btn_negative.setTextColor(color);
        }
    }

    @Override
    public void onClick(View v) {
        if (info == null) {
            return;
        }
        // The listener runs first, then the optional finish. Then event
        // UI_EVENT_POPUP_NEGATIVE_BUTTON_CLICK (cancel) or UI_EVENT_POPUP_POSITIVE_BUTTON_CLICK
        // (ensure) is sent with popType, posted 20 ms later.
        switch (v.getId()) {
            case R.id.cancel:
                if (info.onNegativeButtonClickListener != null) {
                    info.onNegativeButtonClickListener.onNegativeButtonClick();
                }
                if (info.isNClickClose) {
                    if (getContext() instanceof Activity) {
                        ((Activity) getContext()).finish();
                    }
                }
                HandlerUtils.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // popType is read when the runnable runs, not when the click happens.
                        XApp.sendEvent(EventDispatcherEnum.UI_EVENT_POPUP_NEGATIVE_BUTTON_CLICK, info.popType);
                    }
                }, 20);
                break;
            case R.id.ensure:
                if (info.onPositiveButtonClickListener != null) {
                    info.onPositiveButtonClickListener.onPositiveButtonClick();
                }
                if (info.isPClickClose) {
                    if (getContext() instanceof Activity) {
                        ((Activity) getContext()).finish();
                    }
                }
                HandlerUtils.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        XApp.sendEvent(EventDispatcherEnum.UI_EVENT_POPUP_POSITIVE_BUTTON_CLICK, info.popType);
                    }
                }, 20);
                break;
        }
    }

    /**
     * Settings for one popup. The constructor makes both buttons close the host by default, leaves
     * back and outside-touch closing off and sets popType to 0.
     */
    public static class DialogInfo implements Serializable {
        public int popType;
        public String title;
        public String positive;
        public String content;
        public String negative;
        public String neutral;
        public Object data;
        public Serializable serializableData;
        public String negative_action;
        public String positive_action;
        public OnPositiveButtonClickListener onPositiveButtonClickListener;
        public OnNegativeButtonClickListener onNegativeButtonClickListener;
        public boolean isPClickClose;
        public boolean isNClickClose;
        public boolean isCloseOnBack;
        public boolean isCloseOnTouchOutside;

        public DialogInfo() {
            isPClickClose = true;
            isNClickClose = true;
            isCloseOnBack = false;
            isCloseOnTouchOutside = false;
            popType = 0;
        }

    }

    /**
     * Called on the ensure click before any finish or event.
     */
    public interface OnPositiveButtonClickListener {
        public void onPositiveButtonClick();
    }

    /**
     * Called on the cancel click before any finish or event.
     */
    public interface OnNegativeButtonClickListener {
        public void onNegativeButtonClick();
    }
}
