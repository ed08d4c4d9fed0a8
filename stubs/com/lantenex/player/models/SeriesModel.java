/*
 * Stand-in for the host's series model (fields named as the panel sends them).
 */
package com.lantenex.player.models;

public class SeriesModel {
    private String series_id;
    private String name;
    private String category_id;
    private boolean is_favorite;
    private boolean is_recent;
    private int season_pos;
    private int episode_pos;

    public String getSeries_id() { return series_id; }
    public String getName() { return name; }
    public String getCategory_id() { return category_id; }
    public boolean isIs_favorite() { return is_favorite; }
    public boolean isIs_recent() { return is_recent; }
    public int getSeason_pos() { return season_pos; }
    public int getEpisode_pos() { return episode_pos; }
    public void setIs_favorite(boolean value) { is_favorite = value; }
    public void setIs_recent(boolean value) { is_recent = value; }
    public void setSeason_pos(int value) { season_pos = value; }
    public void setEpisode_pos(int value) { episode_pos = value; }
}
