/* Stand-in for the host app's programme model (one row of a station's schedule). */
package com.zaltatro.common.module.fm.model;

public class ProgramEntry {
    private int channelKey;
    private String programName;
    private String programTime;

    public void setChannelKey(int channelKey) { this.channelKey = channelKey; }
    public String getProgramName() { return programName; }
    public void setProgramName(String programName) { this.programName = programName; }
    public String getProgramTime() { return programTime; }
    public void setProgramTime(String programTime) { this.programTime = programTime; }
}
