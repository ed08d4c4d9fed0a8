/*
 * Stand-in for the host's category model (fields named as the panel sends them).
 */
package com.lantenex.player.models;

public class CategoryModel {
    private String category_id;
    private String category_name;

    public CategoryModel(String category_id, String category_name) {
        this.category_id = category_id;
        this.category_name = category_name;
    }

    public String getId() { return category_id; }
    public String getName() { return category_name; }
}
