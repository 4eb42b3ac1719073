package com.evteza.gp.component.dialog;

import android.content.Context;
import android.webkit.WebView;

import com.evteza.gp.R;

/** A dialog body showing the page named by its info's content. */
public class BrowserDialog extends XinDialog {

    public BrowserDialog(Context context, DialogInfo info) {
        super(context, R.layout.dialog_browser, info);
        ((WebView) findViewById(R.id.dialog_web)).loadUrl(info.content);
    }
}
