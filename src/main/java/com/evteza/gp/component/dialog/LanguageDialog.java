/*
 * A dialog body that lists one row for each entry of language_names, paired by index with
 * language_codes. Picking a row saves that code and sends UI_MAIN_RESTART. It then finishes the
 * host when the host is an Activity.
 */
package com.evteza.gp.component.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evteza.gp.R;
import com.evteza.gp.Settings;
import com.evteza.gp.XApp;
import com.evteza.gp.event.EventDispatcherEnum;

/**
 * Lists the app's languages; the one picked is saved, UI_MAIN_RESTART tells the screens, and the host
 * closes.
 */
public class LanguageDialog extends XinDialog {

    public LanguageDialog(Context context, DialogInfo info) {
        super(context, R.layout.dialog_language, info);
        String[] names = getResources().getStringArray(R.array.language_names);
        final String[] codes = getResources().getStringArray(R.array.language_codes);
        LinearLayout list = (LinearLayout) findViewById(R.id.lang_list);
        // Names and codes are read at the same index, so the two arrays must be in the same order,
        // and codes must be at least as long as names.
        for (int i = 0; i < names.length; i++) {
            TextView item = (TextView) inflate(context, R.layout.item_language, null);
            item.setText(names[i]);
            // The code is copied into a final local so that each row's listener keeps its own
            // code.
            final String code = codes[i];
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Settings.get().setLang(code);
                    XApp.sendEvent(EventDispatcherEnum.UI_MAIN_RESTART);
                    // Finishing happens only when the dialog's context is an Activity; otherwise
                    // nothing is closed.
                    if (getContext() instanceof Activity) {
                        ((Activity) getContext()).finish();
                    }
                }
            });
            list.addView(item);
        }
    }
}
