/* Stand-in for the host app's FM station model (one station, its programme, its current song and its play URL). */
package com.zaltatro.common.module.fm.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RadioEntry implements Parcelable {
    private long radioId;
    private String name;
    private String channelImageUrl;
    private String hz;
    private int listenerCount;
    private long listenTime;
    private int type;
    private int viewType;
    private long programKey;
    private String programName;
    private String programCompere;
    private int parentKey;
    private int weight;
    private long songId;
    private String songName;
    private int idDatetime;
    private String content;
    private long endTime;
    private String url;
    private String streamSuffix;
    private boolean songInfoLoaded;
    private SongEntry song;

    public RadioEntry() {
    }

    public long getRadioId() { return radioId; }
    public void setRadioId(long radioId) { this.radioId = radioId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getChannelImageUrl() { return channelImageUrl; }
    public void setChannelImageUrl(String channelImageUrl) { this.channelImageUrl = channelImageUrl; }
    public String getHz() { return hz; }
    public void setHz(String hz) { this.hz = hz; }
    public int getListenerCount() { return listenerCount; }
    public void setListenerCount(int listenerCount) { this.listenerCount = listenerCount; }
    public long getListenTime() { return listenTime; }
    public void setListenTime(long listenTime) { this.listenTime = listenTime; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public int getViewType() { return viewType; }
    public void setViewType(int viewType) { this.viewType = viewType; }
    public long getProgramKey() { return programKey; }
    public void setProgramKey(long programKey) { this.programKey = programKey; }
    public String getProgramName() { return programName; }
    public void setProgramName(String programName) { this.programName = programName; }
    public String getProgramCompere() { return programCompere; }
    public void setProgramCompere(String programCompere) { this.programCompere = programCompere; }
    public int getParentKey() { return parentKey; }
    public void setParentKey(int parentKey) { this.parentKey = parentKey; }
    public int getWeight() { return weight; }
    public void setWeight(int weight) { this.weight = weight; }
    public void setSongId(long songId) { this.songId = songId; }
    public void setSongName(String songName) { this.songName = songName; }
    public void setIdDatetime(int idDatetime) { this.idDatetime = idDatetime; }
    public String getContent() { return content; }
    public long getEndTime() { return endTime; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getStreamSuffix() { return streamSuffix; }
    public void setStreamSuffix(String streamSuffix) { this.streamSuffix = streamSuffix; }
    public void setSongInfoLoaded(boolean songInfoLoaded) { this.songInfoLoaded = songInfoLoaded; }
    public SongEntry getSong() { return song; }
    public void setSong(SongEntry song) { this.song = song; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(radioId);
        out.writeString(name);
        out.writeString(channelImageUrl);
        out.writeString(hz);
        out.writeInt(listenerCount);
        out.writeLong(listenTime);
        out.writeInt(type);
        out.writeInt(viewType);
        out.writeLong(programKey);
        out.writeString(programName);
        out.writeString(programCompere);
        out.writeInt(parentKey);
        out.writeInt(weight);
        out.writeLong(songId);
        out.writeString(songName);
        out.writeInt(idDatetime);
        out.writeString(content);
        out.writeLong(endTime);
        out.writeString(url);
        out.writeString(streamSuffix);
        out.writeInt(songInfoLoaded ? 1 : 0);
        out.writeParcelable(song, flags);
    }

    public static final Creator<RadioEntry> CREATOR = new Creator<RadioEntry>() {
        @Override
        public RadioEntry createFromParcel(Parcel in) {
            RadioEntry e = new RadioEntry();
            e.radioId = in.readLong();
            e.name = in.readString();
            e.channelImageUrl = in.readString();
            e.hz = in.readString();
            e.listenerCount = in.readInt();
            e.listenTime = in.readLong();
            e.type = in.readInt();
            e.viewType = in.readInt();
            e.programKey = in.readLong();
            e.programName = in.readString();
            e.programCompere = in.readString();
            e.parentKey = in.readInt();
            e.weight = in.readInt();
            e.songId = in.readLong();
            e.songName = in.readString();
            e.idDatetime = in.readInt();
            e.content = in.readString();
            e.endTime = in.readLong();
            e.url = in.readString();
            e.streamSuffix = in.readString();
            e.songInfoLoaded = in.readInt() == 1;
            e.song = in.readParcelable(SongEntry.class.getClassLoader());
            return e;
        }

        @Override
        public RadioEntry[] newArray(int size) {
            return new RadioEntry[size];
        }
    };
}
