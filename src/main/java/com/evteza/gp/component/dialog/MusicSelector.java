/*
 * A dialog that lists songs from MusicSearch.getMusicData as MusicItem rows, lets the user pick
 * one of them and hands the pick to an OnMusicSelectListener. onCreate inflates the layout, then
 * initialView builds the rows, then initListener wires the buttons. Each MusicItem reports back
 * through chooseMusic, which tracks the current pick in lastItem. The confirm button reads
 * lastItem.
 */
package com.evteza.gp.component.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evteza.gp.R;
import com.evteza.gp.XApp;
import com.evteza.gp.XLog;
import com.evteza.gp.component.card.MusicItem;
import com.evteza.gp.music.MusicSearch;
import com.evteza.gp.music.Song;

import java.util.List;

public class MusicSelector extends Dialog implements View.OnClickListener {
    public static String tag = MusicSelector.class.getSimpleName();
    LinearLayout mainContainer;
    public List<Song> songs;
    ImageView icon_close;
    TextView btn_cancel;
    TextView btn_confirm;
    Context mContext;
    OnMusicSelectListener cb;

    public MusicSelector(@NonNull Context context,
            OnMusicSelectListener cb) {
        super(context);
        mContext = context;
        this.cb = cb;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = View.inflate(getContext(), R.layout.dialog_music_selector, null);
        setContentView(view);
        initialView();
        // initListener must run after initialView, because it uses the button fields that
        // initialView fills; called earlier, those fields are still null.
        initListener();
    }

    public void initialView() {
        mainContainer = (LinearLayout) findViewById(R.id.main_container);
        songs = MusicSearch.getMusicData(XApp.self());
        icon_close = (ImageView) findViewById(R.id.icon_close);
        btn_cancel = (TextView) findViewById(R.id.btn_cancel);
        btn_confirm = (TextView) findViewById(R.id.btn_confirm);
        int i = 0;
        if (songs != null && songs.size() > 0) {
            for (Song song : songs) {
                // The match is case-sensitive, so a path ending in ".MP3" is skipped and does not
                // count toward the limit.
                if (!song.path.endsWith(".mp3")) {
                    continue;
                }
                i++;
                // The counter is raised before this check, so at most 255 rows are added: the
                // 255th mp3 gives i=255 and is shown, and the 256th gives i=256 and stops the
                // loop.
                if (i >= 256) {
                    break;
                }
                XLog.d(tag, song.toString());
                MusicItem item = new MusicItem(getContext(), this, song);
                mainContainer.addView(item);
            }

        }
    }

    MusicItem lastItem;

    /**
     * A single-choice rule: the previous item is unchecked only when it differs from the new one,
     * so picking the same row twice leaves it checked. lastItem is never reset to null in this
     * class.
     */
    public void chooseMusic(MusicItem item) {
        if (lastItem != null && lastItem != item) {
            lastItem.unChecked();
        }
        lastItem = item;
    }

    public void initListener() {
        icon_close.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.icon_close:
            case R.id.btn_cancel:
                cancel();
                break;
            case R.id.btn_confirm:
                // With nothing picked, confirm does nothing and the dialog stays open.
                if (lastItem == null) {
                    return;
                }
                cb.onMusicSelect(lastItem.song);
                cancel();
                break;
        }
    }

    public interface OnMusicSelectListener {
        public void onMusicSelect(Song song);
    }
}
