/* Stand-in for the host app's song model (the song a station is playing, as the poll recognises it). */
package com.zaltatro.common.module.fm.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SongEntry implements Parcelable {
    private String songName;
    private String singer;
    private long songId;
    private long channelKey;
    private String lyricUrl;
    private String source;
    private long timeOffset;
    private long timeLength;
    private long[] timeLengths = new long[5];
    private long[] fileSizes = new long[5];
    private String hash;
    private String[] hashes = new String[5];

    public SongEntry() {
    }

    public String getSongName() { return songName; }
    public void setSongName(String songName) { this.songName = songName; }
    public String getSinger() { return singer; }
    public void setSinger(String singer) { this.singer = singer; }
    public long getSongId() { return songId; }
    public long getChannelKey() { return channelKey; }
    public void setChannelKey(long channelKey) { this.channelKey = channelKey; }
    public String getLyricUrl() { return lyricUrl; }
    public void setLyricUrl(String lyricUrl) { this.lyricUrl = lyricUrl; }
    public void setSource(String source) { this.source = source; }
    public void setTimeOffset(long timeOffset) { this.timeOffset = timeOffset; }
    public void setTimeLength(long timeLength) { this.timeLength = timeLength; }
    public String getHash() { return hash; }
    public void setHash(String hash) { this.hash = hash; }

    // per quality: 128, 192, 320, ape, flac
    public void setTimeLength128(long v) { timeLengths[0] = v; }
    public void setTimeLength192(long v) { timeLengths[1] = v; }
    public void setTimeLength320(long v) { timeLengths[2] = v; }
    public void setTimeLengthApe(long v) { timeLengths[3] = v; }
    public void setTimeLengthFlac(long v) { timeLengths[4] = v; }
    public void setFileSize128(long v) { fileSizes[0] = v; }
    public void setFileSize192(long v) { fileSizes[1] = v; }
    public void setFileSize320(long v) { fileSizes[2] = v; }
    public void setFileSizeApe(long v) { fileSizes[3] = v; }
    public void setFileSizeFlac(long v) { fileSizes[4] = v; }
    public void setHash128(String v) { hashes[0] = v; }
    public void setHash192(String v) { hashes[1] = v; }
    public void setHash320(String v) { hashes[2] = v; }
    public void setHashApe(String v) { hashes[3] = v; }
    public void setHashFlac(String v) { hashes[4] = v; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(songName);
        out.writeString(singer);
        out.writeLong(songId);
        out.writeLong(channelKey);
        out.writeString(lyricUrl);
        out.writeString(source);
        out.writeLong(timeOffset);
        out.writeLong(timeLength);
        out.writeLongArray(timeLengths);
        out.writeLongArray(fileSizes);
        out.writeString(hash);
        out.writeStringArray(hashes);
    }

    public static final Creator<SongEntry> CREATOR = new Creator<SongEntry>() {
        @Override
        public SongEntry createFromParcel(Parcel in) {
            SongEntry s = new SongEntry();
            s.songName = in.readString();
            s.singer = in.readString();
            s.songId = in.readLong();
            s.channelKey = in.readLong();
            s.lyricUrl = in.readString();
            s.source = in.readString();
            s.timeOffset = in.readLong();
            s.timeLength = in.readLong();
            in.readLongArray(s.timeLengths);
            in.readLongArray(s.fileSizes);
            s.hash = in.readString();
            in.readStringArray(s.hashes);
            return s;
        }

        @Override
        public SongEntry[] newArray(int size) {
            return new SongEntry[size];
        }
    };
}
