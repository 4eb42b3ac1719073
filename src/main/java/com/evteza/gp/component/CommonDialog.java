/*
 * Shows a modal dialog whose layout is chosen in onCreate from a DialogInfo. A non-empty spec
 * selects a special layout, and otherwise the presence of a title and of negative text picks one
 * of four layouts. After inflation, initialView looks up each optional view by id, fills the title
 * and content as HTML, and routes both buttons to onClick, which notifies the listener and then
 * cancels the dialog. The text-size and color setters act only on views found during onCreate, so
 * calls made before the dialog is created change nothing.
 */
package com.evteza.gp.component;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.evteza.gp.R;

import java.io.Serializable;

/**
 * 通用弹出框
 */
public class CommonDialog extends Dialog implements View.OnClickListener {

    Context context;

    //弹出框相关信息
    DialogInfo info;

    //点击事件接口
    OnCommonDialogListener listener = null;

    //弹出框各个控件
    protected TextView tv_title;
    protected TextView tv_content;
    protected TextView btn_negative;
    protected TextView btn_positive;
    /**
     * 弹出框相关信息类
     */
    public static class DialogInfo {
        public String title;
        public String content;
        public String positive;
        public String negative;
        public String neutral;
        public String positive_action;
        public String negative_action;
        public Serializable serializableData;//要传的相关数过数据
        public Object data;
        public OnCommonDialogListener listener;
        public String spec = ""; //特殊  标记: "net" 为弹出网络错误
        public boolean isPClickClose = true;
        public boolean isNClickClose = true;
        public boolean isCloseOnBack = false;//是否可以按back键关闭
        public boolean isCloseOnTouchOutside = false;//是否可以点击界面外面关闭
        public int popType = 0;
    }

    /**
     * 点击事件接口
     */
    public interface OnCommonDialogListener {
        void onPositiveClick();

        void onNegativeClick();
    }


    /**
     * A fresh DialogInfo has an empty spec, title and negative, so onCreate picks the no-title,
     * one-button layout.
     */
    public CommonDialog(@NonNull Context context) {
        this(context, new DialogInfo());
    }

    /**
     * info must not be null. The listener is copied once here, so assigning info.listener later
     * has no effect on clicks.
     */
    public CommonDialog(@NonNull Context context, DialogInfo info) {
        super(context);
        this.info = info;
        this.listener = info.listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //根据相关信息去加载布局
        if (!TextUtils.isEmpty(info.spec)) {
            // A non-empty spec other than "net" matches no case, so no layout is set here.
            switch (info.spec) {
                case "net":
                    setContentView(View.inflate(getContext(), R.layout.dialog_net, null));
                    break;
            }
        } else {
            // Only title and negative decide the layout; the positive text never affects which
            // layout is inflated.
            if (TextUtils.isEmpty(info.title)) {
                //无标题
                if (TextUtils.isEmpty(info.negative)) {
                    //单个按钮
                    setContentView(View.inflate(getContext(), R.layout.dialog_no_title_one_btn, null));
                }else {
                    setContentView(View.inflate(getContext(), R.layout.dialog_no_title_two_btn, null));
                }
            } else {
                //有标题
                if (TextUtils.isEmpty(info.negative)) {
                    //单个按钮
                    setContentView(View.inflate(getContext(), R.layout.dialog_contains_title_one_btn, null));
                }else {
                    setContentView(View.inflate(getContext(), R.layout.dialog_contains_title_two_btn, null));
                }
            }
        }
        //初始化控件并给控件赋值
        initialView();
        //初始化监听
        initListener();
    }

    /**
     * Both flags default to false in DialogInfo, so a default dialog ignores the back key and
     * outside touches and closes through its buttons or code.
     */
    private void initListener() {
        setCancelable(info.isCloseOnBack);
        setCanceledOnTouchOutside(info.isCloseOnTouchOutside);
    }

    /**
     * 初始化控件并给控件赋值
     */
    private void initialView() {

        //标题
        tv_title = (TextView) this.findViewById(R.id.title);
        if (tv_title != null && info != null && info.title != null) {
            // Html.fromHtml drops raw newlines, so they become <br>: "a\nb" shows as two lines.
            // Any markup in the text is also interpreted.
            String strTitle = info.title.replace("\n", "<br>");
            tv_title.setText(Html.fromHtml(strTitle));

        }
        //内容
        tv_content = (TextView) this.findViewById(R.id.content);
        if (tv_content != null && info != null && info.content != null) {
            String strContent = info.content.replace("\n", "<br>");
            tv_content.setText(Html.fromHtml(strContent));
        }
        //右按钮
        btn_positive = (TextView) this.findViewById(R.id.ensure);
        // Each id may be absent from the chosen layout, hence the null checks. Empty texts keep
        // the layout's own button label.
        if (btn_positive != null) {
            if(!TextUtils.isEmpty(info.positive)){
                btn_positive.setText(info.positive);
            }
            btn_positive.setOnClickListener(this);
        }
        //左按钮
        btn_negative = (TextView) this.findViewById(R.id.cancel);
        if (btn_negative != null) {
            if(!TextUtils.isEmpty(info.negative)){
                btn_negative.setText(info.negative);
            }
            btn_negative.setOnClickListener(this);
        }
    }

    /**
     * 设置内容大小
     */
    public void setContentTextSize(int unit, float size){
        if(tv_content != null){
            tv_content.setTextSize(unit,size);
        }
    }

    /**
     * 右边文字颜色
     */
    public void setRightTextColor(@ColorInt int color){
        if(btn_positive != null){
            btn_positive.setTextColor(color);
        }
    }

    /**
     * 左边文字颜色
     */
    public void setLeftTextColor(@ColorInt int color){
        if(btn_negative != null){
            btn_negative.setTextColor(color);
        }
    }

    /**
     * The listener runs before cancel, so it sees the dialog still open. Both buttons always close
     * the dialog after notifying.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.ensure:
                if (listener != null)  //点击监听
                    listener.onPositiveClick();
                cancel(); //关闭界面
                break;

            case R.id.cancel:  //关闭界面
                if (listener != null)  //点击监听
                    listener.onNegativeClick();
                cancel(); //关闭界面
                break;
        }
    }
}
