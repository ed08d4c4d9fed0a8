/*
 * Stand-in for the host's series resume point model (fields named as the panel sends them).
 */
package com.lantenex.player.models;

public class ResumeSeriesModel {
    private String name;
    private int season_pos;
    private int episode_pos;

    public String getName() { return name; }
    public int getSeason_pos() { return season_pos; }
    public int getEpisode_pos() { return episode_pos; }
    public void setName(String value) { name = value; }
    public void setSeason_pos(int value) { season_pos = value; }
    public void setEpisode_pos(int value) { episode_pos = value; }
}
