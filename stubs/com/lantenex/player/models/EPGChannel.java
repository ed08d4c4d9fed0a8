/*
 * Stand-in for the host's live channel model (fields named as the panel sends them).
 */
package com.lantenex.player.models;

public class EPGChannel {
    private String stream_id;
    private String name;
    private String category_id;
    private boolean is_favorite;
    private boolean is_recent;
    private boolean is_locked;
    private long recent_pos;

    public String getStream_id() { return stream_id; }
    public String getName() { return name; }
    public String getCategory_id() { return category_id; }
    public boolean is_favorite() { return is_favorite; }
    public boolean isIs_recent() { return is_recent; }
    public boolean is_locked() { return is_locked; }
    public long getRecent_pos() { return recent_pos; }
    public void setIs_favorite(boolean value) { is_favorite = value; }
    public void setIs_recent(boolean value) { is_recent = value; }
    public void setIs_locked(boolean value) { is_locked = value; }
    public void setRecent_pos(long value) { recent_pos = value; }
}
