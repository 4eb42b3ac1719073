/*
 * A progress view that inflates either the no-progress layout or a given one, provided its
 * DialogInfo is not null. It registers with the app's event controller for
 * UI_EVENT_PROGRESS_FINISH while it is attached to a window. When that event arrives it finishes
 * the host, if the host is an Activity. The attach and detach callbacks are the only shared state,
 * since they add and remove this view as a listener.
 */
package com.evteza.gp.component.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.support.annotation.LayoutRes;
import android.view.View;
import android.widget.FrameLayout;

import com.evteza.gp.R;
import com.evteza.gp.XApp;
import com.evteza.gp.event.EventDispatcherEnum;
import com.evteza.gp.event.UIEventListener;

import java.io.Serializable;

/**
 * Progress view that finishes its host Activity when event UI_EVENT_PROGRESS_FINISH arrives.
 */
public class XinProgressDialog extends FrameLayout implements UIEventListener {
    /**
     * Only checked for null in this class; none of its fields are read.
     */
    private DialogInfo info;

    public XinProgressDialog(Context context, DialogInfo dialogInfo) {
        super(context);
        info = dialogInfo;
        if (info == null) {
            // Returning here leaves the view empty, but it still registers for the finish event
            // once attached.
            return;
        }
        inflate(getContext(), R.layout.progress_dialog_no_progress, this);
        initView();
    }

    public XinProgressDialog(Context context, @LayoutRes int resLayout, DialogInfo dialogInfo) {
        super(context);
        info = dialogInfo;
        if (info == null) {
            return;
        }
        inflate(getContext(), resLayout, this);
        initView();
    }

    /**
     * Both constructors call this after inflating, and it binds nothing.
     */
    private void initView() {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered only while attached and removed on detach, so event UI_EVENT_PROGRESS_FINISH
        // reaches the view only while it is in a window.
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.UI_EVENT_PROGRESS_FINISH, this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.UI_EVENT_PROGRESS_FINISH, this);
    }

    @Override
    public void handleUIEvent(Message msg) {
        switch (msg.what) {
        case EventDispatcherEnum.UI_EVENT_PROGRESS_FINISH:
            // With a non-Activity context the event is ignored and the view stays on screen.
            if (getContext() instanceof Activity) {
                ((Activity) getContext()).finish();
            }
        }
    }

    /**
     * A separate settings type from XinDialog.DialogInfo, with the same defaults set by field
     * initializers, but with no click listeners or serializableData field.
     */
    public static class DialogInfo implements Serializable {
        public int popType = 0;
        public String title;
        public String positive;
        public String content;
        public String negative;
        public String neutral;
        public Object data;
        public String negative_action;
        public String positive_action;
        public boolean isPClickClose = true;
        public boolean isNClickClose = true;
        public boolean isCloseOnBack = false;
        public boolean isCloseOnTouchOutside = false;
    }
}
