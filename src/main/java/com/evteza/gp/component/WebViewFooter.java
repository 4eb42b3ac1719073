/*
 * A bottom bar inflated from webview_footer. Its back, forward and refresh buttons report their
 * clicks to a single IWebViewFooterListener, and the owner can enable or disable back and forward.
 */
package com.evteza.gp.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.evteza.gp.R;

/** The in-app browser's bottom bar: back, forward and refresh. */
public class WebViewFooter extends LinearLayout implements View.OnClickListener {

    public interface IWebViewFooterListener {
        void onFresh();

        void onForward();

        void onBack();
    }

    private IWebViewFooterListener listener;
    private final Button btnBack;
    private final Button btnForward;

    public WebViewFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.webview_footer, this);
        btnBack = (Button) findViewById(R.id.footer_back);
        btnForward = (Button) findViewById(R.id.footer_forward);
        btnBack.setOnClickListener(this);
        btnForward.setOnClickListener(this);
        findViewById(R.id.footer_refresh).setOnClickListener(this);
    }

    public void setWebViewFooterListener(IWebViewFooterListener listener) {
        this.listener = listener;
    }

    public void setBackEnable(boolean enable) {
        btnBack.setEnabled(enable);
    }

    public void setForwardEnable(boolean enable) {
        btnForward.setEnabled(enable);
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive before a listener is set are dropped.
        if (listener == null) {
            return;
        }
        if (v == btnBack) {
            listener.onBack();
        } else if (v == btnForward) {
            listener.onForward();
        } else {
            listener.onFresh();
        }
    }
}
