/*
 * Holds a tab's title and an index, both fixed when the object is constructed.
 */
package com.evbevia.etmusicplayerpro.tabs;

public class TabItem {

    private String title;
    private int index;
    public TabItem(String aTitle, int i) {
        title=aTitle;
        index=i;
    }
    public String getTitle() {
        return title;
    }
    public int getIndex() {
        return index;
    }

}
