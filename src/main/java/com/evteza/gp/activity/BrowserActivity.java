/*
 * Hosts a BrowserFragment as a screen of its own. It hands the fragment the URL from the
 * BROWSER_URL extra and forwards the title, footer and error-page calls to it, while the title
 * colour and header visibility are set on this activity's own views. The URL is also kept so the
 * page can be opened in the phone's browser. Picking an image goes out through a GET_CONTENT
 * chooser, and its result is turned into a file path that is passed to PicIntentHelper's check
 * task.
 */
package com.evteza.gp.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evteza.gp.R;
import com.evteza.gp.fragment.BrowserFragment;
import com.evteza.gp.utils.PicIntentHelper;

/**
 * The in-app browser as a screen of its own: a BrowserFragment showing the BROWSER_URL extra,
 * with the calls the page's bridge makes on it.
 */
public class BrowserActivity extends BaseActivity {

    /**
     * The request code is the pick-picture type times the maximum scope from PicIntentHelper, and
     * onActivityResult matches the result against it.
     */
    private static final int REQ_PICK_PICTURE = PicIntentHelper.BIZ_CODE_TYPE_PICK_PICTURE * PicIntentHelper.BIZ_CODE_MAX_SCOPE;

    private BrowserFragment browser;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        url = getIntent().getStringExtra("BROWSER_URL");
        browser = BrowserFragment.newInstance();
        // The URL is handed over before the transaction that adds the fragment is committed.
        browser.setUrl(url);
        getSupportFragmentManager().beginTransaction().add(R.id.browser_container, browser).commit();
    }

    public void setTitle(String title) {
        browser.setTitle(title);
    }

    public void setTitleColor(int color) {
        ((TextView) findViewById(R.id.tv_title)).setTextColor(color);
    }

    public void setFooterGone(boolean gone) {
        browser.setFooterGone(gone);
    }

    public void showTitleView(boolean show) {
        findViewById(R.id.browser_header_layout).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showErrorPage(boolean show) {
        browser.showErrorPage(show);
    }

    /** Opens the page in the phone's own browser. */
    public void loadByAnotherWebBrowser() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public void showFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQ_PICK_PICTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick that carries a Uri is handled; a cancel, missing data or a path
        // that can't be resolved is ignored.
        if (requestCode == REQ_PICK_PICTURE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            String path = PicIntentHelper.handleImageOnKitKat(this, data.getData());
            if (path != null) {
                PicIntentHelper.startCheckImageFileStateTask(path);
            }
        }
    }
}
