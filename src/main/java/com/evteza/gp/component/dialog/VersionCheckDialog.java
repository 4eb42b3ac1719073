/*
 * A popup view on the agreement layout that requests the version through VersionCheckEngine as
 * soon as it is built. All three buttons finish the host, so the context must be an Activity or
 * the casts throw. Refuse also sets "runFirst" to true in the "GuideActivity" preferences and
 * opens GuideActivity. handleUIEvent does nothing for any message.
 */
package com.evteza.gp.component.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.view.View;

import com.evteza.gp.GuideActivity;
import com.evteza.gp.R;
import com.evteza.gp.engine.VersionCheckEngine;
import com.evteza.gp.event.UIEventListener;

public class VersionCheckDialog extends XinDialog implements UIEventListener {

    Context mContext;

    public VersionCheckDialog(Context context,
            DialogInfo info) {
        super(context, R.layout.dialog_agreement, info);
        mContext = context;
        initialView(info);
    }

    private void initialView(DialogInfo info) {
        findViewById(R.id.img_close).setOnClickListener(this);
        findViewById(R.id.btn_refuse).setOnClickListener(this);
        findViewById(R.id.btn_agree).setOnClickListener(this);
        // This runs on every construction, so each new instance asks for the version again.
        VersionCheckEngine.getInstance().getVersion(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_refuse:
                ((Activity) getContext()).finish();
                // finish() only marks the activity to close, so the code after it still runs: the
                // flag is saved, then GuideActivity is started from mContext.
                SharedPreferences sp = mContext.getSharedPreferences("GuideActivity", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("runFirst", true);
                editor.apply();
                Intent intent = new Intent(mContext, GuideActivity.class);
                mContext.startActivity(intent);
                break;
            case R.id.btn_agree:
                ((Activity) getContext()).finish();
                break;
            case R.id.img_close:
                ((Activity) getContext()).finish();
                break;

        }

    }

    @Override
    public void handleUIEvent(Message msg) {
        switch (msg.what) {

            default:
                break;
        }
    }
}
