package com.evteza.gp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

/**
 * The launcher. Goes straight on to the app once the agreement was agreed; otherwise (a fresh
 * install, or the agreement refused: GuideActivity/runFirst set) shows it, and agreeing leads on.
 * Back leaves the app, also when a refusal opened it over the main screen. Shown in the chosen language.
 */
public class GuideActivity extends Activity implements View.OnClickListener {

    private SharedPreferences prefs;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(XApp.self().updateLanguage(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("GuideActivity", MODE_PRIVATE);
        if (!prefs.getBoolean("runFirst", true)) {
            start_app();
            return;
        }
        setContentView(R.layout.activity_guide);
        findViewById(R.id.btn_agree).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        prefs.edit().putBoolean("runFirst", false).apply();
        start_app();
    }

    @Override
    public void onBackPressed() {
        finishAffinity();
    }

    private void start_app() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
