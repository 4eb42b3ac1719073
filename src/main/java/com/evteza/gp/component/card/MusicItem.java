/*
 * One row of the song picker. It shows the title, with " - singer" added when the artist is known.
 * Tapping the row checks its box and passes the row itself to the MusicSelector, which can clear
 * the box again through unChecked().
 */
package com.evteza.gp.component.card;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evteza.gp.R;
import com.evteza.gp.component.dialog.MusicSelector;
import com.evteza.gp.music.Song;

/** A song's row in the song picker; tapping it checks it and tells the picker. */
public class MusicItem extends LinearLayout implements View.OnClickListener {

    public Song song;
    private final MusicSelector selector;
    private final CheckBox check;

    public MusicItem(Context context, MusicSelector selector, Song song) {
        super(context);
        this.song = song;
        this.selector = selector;
        inflate(context, R.layout.item_music, this);
        ((TextView) findViewById(R.id.tv_song)).setText(song.singer == null ? song.song : song.song + " - " + song.singer);
        check = (CheckBox) findViewById(R.id.cb_check);
        setOnClickListener(this);
    }

    public void unChecked() {
        check.setChecked(false);
    }

    @Override
    public void onClick(View v) {
        // A tap only ever checks the box; the box is unchecked only through unChecked().
        check.setChecked(true);
        selector.chooseMusic(this);
    }
}
