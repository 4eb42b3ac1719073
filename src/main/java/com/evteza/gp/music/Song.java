/*
 * Plain data holder for one track, passed as an event payload; toString prints every field except
 * size.
 */
package com.evteza.gp.music;

public class Song {
    public String song;
    public String singer;
    public int duration;
    public String path;
    public long size;
    @Override
    public String toString() {
        return String.format("Name:%s,singer:%s,Duration:%d,path:%s",song,singer,duration,path);
    }
}
