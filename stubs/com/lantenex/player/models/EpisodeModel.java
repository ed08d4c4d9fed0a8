/*
 * Stand-in for the host's series episode model (fields named as the panel sends them).
 */
package com.lantenex.player.models;

public class EpisodeModel {
    private String id;
    private String title;
}
