/*
 * Full-page error view with two states: "load failed" and "no network". One button serves both
 * states. With no network it opens the system settings screen; after a failed load it forwards the
 * tap to the caller's listener. Construction registers the view with SystemEventManager for
 * connectivity events. A regained connection switches the state back to failed, so the next tap
 * retries through the caller. destory must be called to unregister the view.
 */
package com.evteza.gp.component;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evteza.gp.R;
import com.evteza.gp.manager.NetworkMonitor;
import com.evteza.gp.manager.SystemEventManager;
import com.evteza.gp.net.APN;
import com.evteza.gp.utils.IntentUtils;

/**
 * 有网时页面跳转逻辑是： 请求数据 - 出错 - 显示错误页 - 点击按钮刷新
 * 
 * 无网时页面跳转逻辑是： 无网 - 显示无网页 - 点击跳转到设置页面 - 有网 - 点击按钮刷新
 */
public class NormalErrorPage extends RelativeLayout implements
		NetworkMonitor.ConnectivityChangeListener {
	// 布局控件
	private ImageView errorImg;
	private TextView errorText;
	private TextView errorHint;
	private Button freshBtn;

	// 数据初始化
	private LayoutInflater inflater;
	private Context context;
	public final static int ERROR_TYPE_FAIL = 2, ERROR_TYPE_NO_WIFI = 3;
	/**
	 * setErrorType is not called at construction, so the layout's own texts and image show until
	 * the caller sets a type.
	 */
	private int currentState = ERROR_TYPE_FAIL;// 默认首次应该是获取数据出错，而不是无网络

	private OnClickListener listener;

	/**
	 * Attached once at construction, this listener reads currentState at click time. The caller's
	 * listener from setButtonClickListener therefore runs only in the failed state.
	 */
	private OnClickListener defaultListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (ERROR_TYPE_NO_WIFI == currentState) {
				Intent intent = new Intent(Settings.ACTION_SETTINGS);
				// If no activity can handle the settings intent, a toast is shown instead of
				// starting it.
				if(IntentUtils.hasAbility(getContext(), intent)){
					getContext().startActivity(intent);
				}else{
					Toast.makeText(getContext(), R.string.dialog_not_found_activity, Toast.LENGTH_SHORT).show();
				}
			} else {
				if (listener != null) {
					listener.onClick(v);
				}
			}
		}
	};

	/**
	 * Losing or changing a network does not change the state on its own. Only reconnection is
	 * acted on.
	 */
	@Override
	public void onDisconnected(APN connectedToAPN) {
	}

	@Override
	public void onConnected(APN connectedToAPN) {
		setErrorType(ERROR_TYPE_FAIL);
	}

	@Override
	public void onConnectivityChanged(APN oldAPN, APN newAPN) {
	}

	public NormalErrorPage(Context context) {
		super(context);
		initView(context);
	}

	public NormalErrorPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public NormalErrorPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.page_network_disconnected, this);

		errorImg = (ImageView) findViewById(R.id.no_wifi_image);
		errorText = (TextView) findViewById(R.id.no_wifi_text);
		errorHint = (TextView) findViewById(R.id.no_wifi_tips);
		freshBtn = (Button) findViewById(R.id.setting_network);
		freshBtn.setOnClickListener(defaultListener);
		SystemEventManager.getInstance().registerNetWorkListener(this);
	}

	/**
	 * Both known states keep the no-wifi icon. The no-wifi branch leaves the hint text as it was.
	 * Any other type sets bgRes to -1 and leaves the texts untouched.
	 */
	public void setErrorType(int type) {
		this.currentState = type;

		int bgRes = R.mipmap.icon_nowifi;

		switch (this.currentState) {
		case ERROR_TYPE_NO_WIFI:
			errorText.setVisibility(View.VISIBLE);
			freshBtn.setText(getResources().getString(
					R.string.disconnected_setting));
			freshBtn.setVisibility(View.VISIBLE);
			break;
		case ERROR_TYPE_FAIL:
			errorText.setVisibility(View.INVISIBLE);
			errorHint.setText(getResources().getString(
					R.string.get_content_fail_tips));
			freshBtn.setText(getResources().getString(
					R.string.get_content_fail_btn_txt));
			freshBtn.setVisibility(View.VISIBLE);
			break;
		default:
			bgRes = -1;
			break;
		}

		// Any Throwable from loading the image, such as running out of memory, is passed to
		// SystemEventManager.onLowMemory instead of propagating.
		try {
			errorImg.setBackgroundResource(bgRes);
		} catch (Throwable e) {
			SystemEventManager.getInstance().onLowMemory();
		}
	}

	/**
	 * A later setErrorType(ERROR_TYPE_FAIL) replaces the hint and button text set here.
	 */
	public void setErrorText(String strTitle, String strContent) {
		errorText.setText(strTitle);
		errorHint.setText(strContent);
	}

	public void setButtonText(String content) {
		freshBtn.setText(content);
	}

	public void setButtonClickListener(OnClickListener listener) {
		this.listener = listener;
	}

	/**
	 * 获取当前页面状态是哪种错误
	 */
	public int getCurrentState() {
		return this.currentState;
	}

	/**
	 * 销毁
	 */
	public void destory() {
		SystemEventManager.getInstance().unregisterNetWorkListener(this);
	}
}
