/*
 * Plain pair of id and title, both public and mutable.
 */
package model;

/**
 * A row of the about screen's menu: an id that tells the rows apart, and the text shown.
 */
public class NavItem {
    public int id;
    public String title;

    public NavItem(int id, String title) {
        this.id = id;
        this.title = title;
    }
}
