/*
 * Queries MediaStore's external audio table, sorted by title, and turns each row into a Song with
 * its title, artist, duration, path and size.
 */
package com.evteza.gp.music;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/** The songs on the device, from MediaStore's audio table. */
public class MusicSearch {

    public static List<Song> getMusicData(Context context) {
        List<Song> songs = new ArrayList<>();
        String[] columns = {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.SIZE};
        try (Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                columns, null, null, MediaStore.Audio.Media.TITLE)) {
            // A null cursor ends the loop at once, so a failed query gives an empty list.
            while (c != null && c.moveToNext()) {
                Song song = new Song();
                song.song = c.getString(0);
                song.singer = c.getString(1);
                // The column indexes follow the order of the columns array above.
                song.duration = c.getInt(2);
                song.path = c.getString(3);
                song.size = c.getLong(4);
                // Rows without a file path are dropped, so every Song returned has one.
                if (song.path != null) {
                    songs.add(song);
                }
            }
        }
        return songs;
    }
}
