/* Stand-in for the host app's song features (download, favourites, song info page, singer image): it keeps what it is asked and broadcasts as the host does. */
package com.zaltatro.common.module.fm;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.zaltatro.common.broadcast.BroadcastHelper;
import com.zaltatro.common.module.fm.model.SongEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FmSongHelper {
    private static final List<SongEntry> downloads = Collections.synchronizedList(new ArrayList<SongEntry>());
    private static final List<String> favorites = Collections.synchronizedList(new ArrayList<String>());
    private static final Map<String, Bitmap> singerImages = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    private static volatile SongEntry openedSong;

    /** A song is known by its singer and name. */
    private static String keyOf(SongEntry song) {
        return song.getSinger() + " - " + song.getSongName();
    }

    /** Queues the song for download; nothing happens without a song. */
    public static void download(FragmentActivity activity, SongEntry song) {
        if (song != null) {
            downloads.add(song);
        }
    }

    public static List<SongEntry> getDownloads() {
        return new ArrayList<SongEntry>(downloads);
    }

    public static boolean isFavorite(FragmentActivity activity, SongEntry song) {
        return song != null && favorites.contains(keyOf(song));
    }

    public static void addFavorite(FragmentActivity activity, SongEntry song) {
        if (song != null && !favorites.contains(keyOf(song))) {
            favorites.add(keyOf(song));
            BroadcastHelper.sendBroadcast(new Intent("android.kugou.fm.msg.update.fav.btn"));
        }
    }

    public static void removeFavorite(FragmentActivity activity, SongEntry song) {
        if (song != null && favorites.remove(keyOf(song))) {
            BroadcastHelper.sendBroadcast(new Intent("android.kugou.fm.msg.update.favd.btn"));
        }
    }

    /** Opens the host's song info page for the song; the stand-in keeps the song it was asked to show. */
    public static void openSongInfo(FragmentActivity activity, Fragment from, SongEntry song) {
        openedSong = song;
    }

    public static SongEntry getOpenedSong() {
        return openedSong;
    }

    /** The singer's picture when the host has it; the stand-in has those given by putSingerImage, otherwise null. */
    public static Bitmap loadSingerImage(Context context, SongEntry song, ImageView view) {
        return song == null || song.getSinger() == null ? null : singerImages.get(song.getSinger());
    }

    /** Gives the host a singer's picture (as its image download would) and tells the play page. */
    public static void putSingerImage(String singer, Bitmap bitmap) {
        singerImages.put(singer, bitmap);
        BroadcastHelper.sendBroadcast(new Intent("android.kugou.fm.msg.update.singer.img"));
    }
}
