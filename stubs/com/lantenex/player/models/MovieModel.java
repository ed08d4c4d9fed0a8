/*
 * Stand-in for the host's movie model (fields named as the panel sends them).
 */
package com.lantenex.player.models;

public class MovieModel {
    private String stream_id;
    private String name;
    private String category_id;
    private String container_extension;
    private boolean is_favorite;
    private boolean is_recent;
    private boolean is_locked;
    private long recent_mil;
    private int pro;
    private long time;

    public String getStream_id() { return stream_id; }
    public String getName() { return name; }
    public String getCategory_id() { return category_id; }
    public String getContainer_extension() { return container_extension; }
    public boolean isIs_favorite() { return is_favorite; }
    public boolean isIs_recent() { return is_recent; }
    public boolean isIs_locked() { return is_locked; }
    public long getRecent_mil() { return recent_mil; }
    public int getPro() { return pro; }
    public long getTime() { return time; }
    public void setIs_favorite(boolean value) { is_favorite = value; }
    public void setIs_recent(boolean value) { is_recent = value; }
    public void setIs_locked(boolean value) { is_locked = value; }
    public void setRecent_mil(long value) { recent_mil = value; }
    public void setPro(int value) { pro = value; }
    public void setTime(long value) { time = value; }
}
