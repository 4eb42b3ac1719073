/*
 * Applies XApp's language setting to the base context of each AppCompat activity that extends it.
 */
package com.evteza.gp.activity;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import com.evteza.gp.XApp;

public class BaseAppCompatActivity extends AppCompatActivity {
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(XApp.self().updateLanguage(newBase));
    }
}
