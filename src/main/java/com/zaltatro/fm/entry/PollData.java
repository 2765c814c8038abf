/*
 * Carries one poll (id, status, title, end time, content) that can be passed through a Parcel.
 * Identity is the id alone: equals compares ids and hashCode derives from the id. Two polls with
 * the same id but different text are therefore equal in sets and maps.
 */
package com.zaltatro.fm.entry;

import android.os.Parcel;
import android.os.Parcelable;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;

public class PollData implements Parcelable{
	
	public static final Parcelable.Creator<PollData> CREATOR = new Parcelable.Creator<PollData>()
	  {
	    {
	      if (DebugFlags.enabled) {
	        System.out.println(Hack.class);
	      }
	    }

	    // Reads fields in exactly the order writeToParcel writes them (id, status, title, endTime,
	    // content); changing one side without the other shifts every later value.
	    public PollData createFromParcel(Parcel in)
	    {
	      PollData pollData = new PollData();
	      pollData.setId(in.readLong());
	      pollData.setStatus(in.readInt());
	      pollData.setTitle(in.readString());
	      pollData.setEndTime(in.readLong());
	      pollData.setContent(in.readString());
	      return pollData;
	    }
	    
	    public PollData[] newArray(int size)
	    {
	      return new PollData[size];
	    }
	  };
	  private long id;
	  private String title;
	  private long endTime;
	  private String content;
	  private int status;
	  
	  private int cachedHash;
	  
	  public PollData(){
		  if (DebugFlags.enabled) {
			  System.out.println(Hack.class);
		  }
		  // Defaults mark an unset poll: id -1, and empty strings rather than null.
		  id = -1;
		  status = 0;
		  endTime = 0;
		  title = "";
		  content = "";
	  }
	
	@Override
	public boolean equals(Object o){
		if (!(o instanceof PollData)) {
			return false;
		}
		PollData other = (PollData)o;
		return id == other.id;
	}

    @Override
    public int hashCode()
    {
      // With cachedHash at 0 the result is just Long.hashCode(id); for example id 5 gives 5, and
      // the default id -1 gives 0.
      int hash = this.cachedHash;
      return hash == 0 ? hash * 31 + Long.valueOf(this.id).hashCode() : hash;
    }
	
	

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
	    dest.writeInt(this.status);
	    dest.writeString(this.title);
	    dest.writeLong(this.endTime);
	    dest.writeString(this.content);
	}

	

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
	
	
	

}
