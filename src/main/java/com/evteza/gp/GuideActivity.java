package com.evteza.gp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

/**
 * Shown when the agreement is refused (GuideActivity/runFirst set): the agreement once more, and
 * agreeing leads on to the app.
 */
public class GuideActivity extends Activity implements View.OnClickListener {

    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("GuideActivity", MODE_PRIVATE);
        if (!prefs.getBoolean("runFirst", false)) {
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

    private void start_app() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
