/*
 * Stand-in for the host's movie resume point model (fields named as the panel sends them).
 */
package com.lantenex.player.models;

public class ResumeModel {
    private String name;
    private long last_position;
    private int pro;
    private String tmdb_id;

    public String getName() { return name; }
    public long getLast_position() { return last_position; }
    public void setName(String value) { name = value; }
    public void setLast_position(long value) { last_position = value; }
    public void setPro(int value) { pro = value; }
    public void setTmdb_id(String value) { tmdb_id = value; }
}
