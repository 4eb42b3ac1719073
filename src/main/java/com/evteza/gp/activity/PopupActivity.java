/*
 * Full-screen dimmed host that shows one dialog view chosen from the intent's POP_DATA extra and
 * turns back presses, outside taps and button clicks into popup UI events. handleIntent runs on
 * create and on each new intent: it sets the layout again, reads a XinDialog.DialogInfo or
 * XinProgressDialog.DialogInfo, copies its button and close flags, and adds the built view to the
 * root. onStart subscribes this activity to the popup events matching those flags and onStop
 * removes them using the flags held at that moment. While alive it is registered as XApp's tab
 * activity, which BaseActivity's finish and exit path consult.
 */
package com.evteza.gp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.evteza.gp.R;
import com.evteza.gp.XApp;
import com.evteza.gp.XLog;
import com.evteza.gp.component.dialog.VersionCheckDialog;
import com.evteza.gp.component.dialog.BrowserDialog;
import com.evteza.gp.component.dialog.LanguageDialog;
import com.evteza.gp.component.dialog.XinDialog;
import com.evteza.gp.component.dialog.XinProgressDialog;
import com.evteza.gp.event.EventDispatcherEnum;
import com.evteza.gp.event.UIEventListener;
import com.evteza.gp.utils.IntentUtils;
import com.evteza.gp.utils.ToastUtil;
import com.evteza.gp.utils.ViewUtils;

import java.io.Serializable;

public class PopupActivity extends Activity implements View.OnClickListener, UIEventListener {

	/** 保存 任意dialog缓存 */
	public static final String POP_DATA = "pop_data";
	/** 保存SimpleDialog 所需ＩＤ */
	public static final String POP_TYPE = "pop_type";
	public static final int POP_SIMPLE_ALERT = 0;
	/** 用于显示软件版本更新 */
	public static final int POP_VERSION_UPDATE = 2;
	/** 用于显示 logout */
	public static final int POP_LOGOUT = 3;
	/** 用于显示 广告页 */
	public static final int POP_AD = 15;
	/** 支付密码失败 */
	public static final int POP_PAY_PASSWORD_ERROR = 7;
	/** 支付权限引导 */
	public static final int POP_PAY_PERMISSION_GUIDE = 8;
	/** 登陆 */
	public static final int POP_LOGIN = 19;
	/** 配置wifi */
	public static final int POP_AIRKISS = 20;
	/** 语言选择 */
	public static final int POP_LANGUAGE = 21;
	public static final int POP_BROWSER = 22;
	/** 显示协议 */
	public static final int POP_AGREEMENT = 23;

	/**
	 * Dynamic types start above this bound so they never clash with the fixed POP_ values.
	 */
	public static final int POP_TYPE_MAX = 100000;

	public static final String KEY_AD_LAST_SHOW_URL = "last_show_ad";

	/** 用于显示 任意简单 dialog  -- 用于监听 */
	public static final int POP_ACTION_DIALOG = 1;

	private static int mAutoType = POP_TYPE_MAX;

	/**
	 * Pre-increment makes the first call return 100001, the next 100002, from one counter shared
	 * by the whole process.
	 */
	public static int getAutoType() {
		return ++mAutoType;
	}

	/**
	 * Stays POP_SIMPLE_ALERT until handleIntent reads a type; it is sent with back and
	 * outside-click events.
	 */
	private int mPopType = POP_SIMPLE_ALERT;

	private RelativeLayout mRootView;

	/**
	 * Positive link of the latest XinDialog.DialogInfo, opened by the ad tap and the mask image
	 * click.
	 */
	private String action = null;
	/**
	 * Holds the dialog's data for language, browser and agreement types and the DialogInfo itself
	 * otherwise; handleUIEvent follows links only in the second case.
	 */
	private Object object;
	/** 是否有positive Button */
	private boolean hasPositiveBtn = false;
	/** 是否有negative Button */
	private boolean hasNegativeBtn = false;
	/** 是否有neutralBtn Button */
	private boolean hasNeutralBtn = false;
	/** 是否有 list item */
	private boolean hasListItem = false;
	/** 返回关闭 */
	private boolean isCloseOnBack = false;
	/** 在外围触碰关闭 */
	private boolean isCloseOnTouchOutside = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before onStart, because setTranslucent there uses the mRootView that
		// handleIntent assigns.
		handleIntent(getIntent());

		ToastUtil.dimissToast();

		// Registered as XApp's tab activity, which killAllActivityAndForwardToSplash finishes and
		// BaseActivity.finish checks.
		XApp.setTabActivity(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {

		// Rebuilds the whole view from the new intent; getIntent is not updated here.
		handleIntent(intent);

	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(XApp.self().updateLanguage(newBase));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Restores the dimmed background each time the activity becomes visible.
		setTranslucent(false);
		// Back and outside-click events are always subscribed; button and list events only when
		// the current dialog has that element.
		XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.UI_EVENT_POPUP_BACK_PRESS, this);
		XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.UI_EVENT_POPUP_OUTSIDE_CLICK, this);

		if (hasPositiveBtn) {
			XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.UI_EVENT_POPUP_POSITIVE_BUTTON_CLICK, this);
		}
		if (hasNegativeBtn) {
			XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.UI_EVENT_POPUP_NEGATIVE_BUTTON_CLICK, this);
		}
		if (hasNeutralBtn) {
			XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.UI_EVENT_POPUP_NEUTRAL_BUTTON_CLICK, this);
		}
		if (hasListItem) {
			XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.UI_EVENT_POPUP_LIST_ITEM_CLICK, this);
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.UI_EVENT_POPUP_BACK_PRESS, this);
		XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.UI_EVENT_POPUP_OUTSIDE_CLICK, this);
		if (hasPositiveBtn) {
			XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.UI_EVENT_POPUP_POSITIVE_BUTTON_CLICK, this);

		}
		if (hasNegativeBtn) {
			XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.UI_EVENT_POPUP_NEGATIVE_BUTTON_CLICK, this);

		}
		if (hasNeutralBtn) {
			XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.UI_EVENT_POPUP_NEUTRAL_BUTTON_CLICK, this);


		}
		if (hasListItem) {
			XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.UI_EVENT_POPUP_LIST_ITEM_CLICK, this);

		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears XApp's tab-activity record when this popup is destroyed.
		XApp.setTabActivity(null);
	}

	/**
	 * Builds the view for mPopType and keeps dialog.data in object for handleUIEvent; types other
	 * than language, browser and agreement give a plain XinDialog and keep the dialog info, whose
	 * button links handleUIEvent follows.
	 */
	private XinDialog SimpleDialogViewBuild(XinDialog.DialogInfo dialog) {

		switch (mPopType){
			case POP_LANGUAGE:
				this.object = dialog.data;
				return new LanguageDialog(this, dialog);
			case POP_BROWSER:
				this.object = dialog.data;
				return new BrowserDialog(this, dialog);
			case POP_AGREEMENT:
				this.object = dialog.data;
				return new VersionCheckDialog(this, dialog);
		}
		// POP_ACTION_DIALOG and every other type not listed reach here, so object is the
		// DialogInfo whose positive_action and negative_action handleUIEvent opens.
		this.object = dialog;
		return new XinDialog(this, dialog);
	}

	/**
	 * build XinProgressDialog
	 *
	 */
	private XinProgressDialog ProgressDialogViewBuild(XinProgressDialog.DialogInfo dialog) {
		// A type of -1 yields null instead of a view.
		if (mPopType == -1) {
			return null;
		} else {
			return new XinProgressDialog(this, dialog);
		}
	}

	private void handleIntent(Intent intent) {
		// Setting the content again drops views from an earlier intent; the window is stretched to
		// full screen so the root receives outside taps.
		setContentView(R.layout.dialog_layout);
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

		mRootView = (RelativeLayout) findViewById(R.id.dialog_root);
		// Taps on the root are outside taps, handled in onClick as R.id.dialog_root.
		mRootView.setOnClickListener(this);

		Serializable data = intent.getSerializableExtra(POP_DATA);

		if (data instanceof XinDialog.DialogInfo) {
			XinDialog.DialogInfo dialog = (XinDialog.DialogInfo) data;

			// A button flag is true only when its label is non-empty.
			hasPositiveBtn = !TextUtils.isEmpty(dialog.positive);
			hasNegativeBtn = !TextUtils.isEmpty(dialog.negative);
			hasNeutralBtn = !TextUtils.isEmpty(dialog.neutral);
			isCloseOnBack = dialog.isCloseOnBack;
			isCloseOnTouchOutside = dialog.isCloseOnTouchOutside;
			mPopType = dialog.popType;
			// An ad's target is its positive link.
			action = dialog.positive_action;
			mRootView.addView(this.SimpleDialogViewBuild(dialog));
		} else if (data instanceof XinProgressDialog.DialogInfo) {
			XinProgressDialog.DialogInfo dialog = (XinProgressDialog.DialogInfo) data;

			hasPositiveBtn = !TextUtils.isEmpty(dialog.positive);
			hasNegativeBtn = !TextUtils.isEmpty(dialog.negative);
			hasNeutralBtn = !TextUtils.isEmpty(dialog.neutral);
			isCloseOnBack = dialog.isCloseOnBack;
			isCloseOnTouchOutside = dialog.isCloseOnTouchOutside;
			mPopType = dialog.popType;
			mRootView.addView(this.ProgressDialogViewBuild(dialog));
		} else {
			// Without a DialogInfo only the type is read, 0 (POP_SIMPLE_ALERT) by default, and
			// nothing is added to the root.
			mPopType = intent.getIntExtra(POP_TYPE, 0);
			switch (mPopType) {
			case POP_ACTION_DIALOG:
			case POP_SIMPLE_ALERT:
			}
		}
	}

	/**
	 * 是否带透明效果
	 * 
	 * @return
	 */
	@Override
	public boolean setTranslucent(boolean isTranslucent) {
		if (!isTranslucent) {
			// 有淡色背景
			mRootView.setBackgroundColor(ViewUtils.getColor(this, R.color.bg_translucent));
		} else {
			mRootView.setBackgroundColor(Color.TRANSPARENT);
		}
		// Returns its argument unchanged.
		return isTranslucent;
	}

	/**
	 * 显示效果
	 * 
	 * @param content_view
	 */
	public void showView(View content_view) {
		if (content_view != null) {
			// Replaces every view in the root with content_view at wrap-content size.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			mRootView.removeAllViews();
			mRootView.addView(content_view, params);

		} else {
			// 没有可显示的 view 时直接关闭
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Menu is swallowed and POP_VERSION_UPDATE ignores back; otherwise back always sends
		// UI_EVENT_POPUP_BACK_PRESS with the pop type and closes only when isCloseOnBack.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mPopType == POP_VERSION_UPDATE) {
				return true;
			}
			if (isCloseOnBack) { // 是否返回退回
				XApp.sendEvent(EventDispatcherEnum.UI_EVENT_POPUP_BACK_PRESS, mPopType);
				finish();
				// super still runs after finish, so the default back handling also sees the key.
				return super.onKeyDown(keyCode, event);
			} else {
				XApp.sendEvent(EventDispatcherEnum.UI_EVENT_POPUP_BACK_PRESS, mPopType);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);

	}

	@Override
	public void onClick(View v) {
		int resId = v.getId();
		switch (resId) {
		case R.id.dialog_root:
			// A tap on the dimmed area opens the ad link for POP_AD, closes when
			// isCloseOnTouchOutside, and always sends UI_EVENT_POPUP_OUTSIDE_CLICK with the pop type.
			if (mPopType == POP_AD) {
				IntentUtils.forward2LinkProxy(this, this.action);
				finish();
			}
			if (isCloseOnTouchOutside) {
				finish();
			}
			// The event is sent even after finish has been called.
			XApp.sendEvent(EventDispatcherEnum.UI_EVENT_POPUP_OUTSIDE_CLICK, mPopType);
			break;
		case R.id.mask_img:
			// The mask image opens action only when non-empty and closes the popup either way.
			if (!TextUtils.isEmpty(action)) {
				IntentUtils.forward2LinkProxy(this, this.action);
			}
			finish();
			break;
		// Closes without sending any event.
		case R.id.cancel:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void handleUIEvent(Message msg) {
		XLog.d("handleUIEvent "+ msg.what);
		// Stays -1 when the message carries no Integer, so no link is followed.
		int data = -1;
		if (msg.obj instanceof Integer) {
			data = (int) msg.obj;
		}
		// Neutral, list-item, back and outside events match no case and are only logged.
		switch (msg.what) {
		case EventDispatcherEnum.UI_EVENT_POPUP_POSITIVE_BUTTON_CLICK:
			// A link opens only for POP_ACTION_DIALOG with a DialogInfo in object and a non-empty
			// positive_action.
			if (data == POP_ACTION_DIALOG) {
				if (object instanceof XinDialog.DialogInfo) {
					XinDialog.DialogInfo dialog = (XinDialog.DialogInfo) object;
					String action = dialog.positive_action;
					if (!TextUtils.isEmpty(action)) {
						IntentUtils.forward2LinkProxy(this, action);
					}

				}
			}

			break;
		case EventDispatcherEnum.UI_EVENT_POPUP_NEGATIVE_BUTTON_CLICK:
			// Same rule as the positive case, using negative_action.
			if (data == POP_ACTION_DIALOG) {
				if (object instanceof XinDialog.DialogInfo) {
					XinDialog.DialogInfo dialog = (XinDialog.DialogInfo) object;
					String action = dialog.negative_action;
					if (!TextUtils.isEmpty(action)) {
						IntentUtils.forward2LinkProxy(this, action);
					}
				}
			}
			break;
		}
	}

}
