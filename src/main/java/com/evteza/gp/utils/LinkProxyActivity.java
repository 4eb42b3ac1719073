package com.evteza.gp.utils;

import android.app.Activity;
import android.os.Bundle;

/** Opens the link it is started with through IntentUtils.forward, then closes. */
public class LinkProxyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getData() != null) {
            IntentUtils.forward(this, getIntent().getData(), getIntent().getExtras());
        }
        finish();
    }
}
