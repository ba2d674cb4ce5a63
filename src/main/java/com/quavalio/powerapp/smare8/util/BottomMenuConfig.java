/*
 * A single shared instance holds ten menu slots; callers build a MenuItem with createItem, fill
 * its fields and store it with setItem at index 0 to 9, and any other index throws
 * ArrayIndexOutOfBoundsException.
 */
package com.quavalio.powerapp.smare8.util;

/**
 * The ten bottom menu slots filled from the settings answer.
 */
public class BottomMenuConfig {

    private static final BottomMenuConfig instance = new BottomMenuConfig();

    private final MenuItem[] items = new MenuItem[10];

    public static BottomMenuConfig getInstance() {
        return instance;
    }

    public MenuItem createItem() {
        return new MenuItem();
    }

    public void setItem(int index, MenuItem item) {
        items[index] = item;
    }

    public static class MenuItem {
        public String activeImage;
        public String enableImage;
        public String name;
    }
}
