/*
 * Plain holder for one promoted app: a priority number, a title, an id and an icon URL, each read
 * and written through its own getter and setter, with no checks.
 */
package com.gallanex.model;

public class AppPromo {
    private int priority;
    private String title;
    private String id;
    private String iconUrl;

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }
}
