/*
 * Holds an ordered, mutable list of rows, each with an id, a title, a type and a section. Rows are
 * looked up by position or by id, and cells() filters out the rows that cannot be chosen.
 */
package com.altero.pugpig.products.settings;

import java.util.ArrayList;
import java.util.List;

/** The rows of a settings or account menu, in order. */
public class SettingsMenu {
    /**
     * Only cell rows count as selectable, because cells() keeps those alone.
     */
    public enum ItemType { cell, header, subheader }

    /** Its name is the prefix of the section's asset pages (settings_1.html, account_1.html, ...). */
    public enum Section { account, settings }

    public static class Item {
        public final String id;
        public final String content;
        public final ItemType type;
        public final Section section;

        Item(String id, String content, ItemType type, Section section) {
            this.id = id;
            this.content = content;
            this.type = type;
            this.section = section;
        }

        @Override
        public String toString() {
            return content;
        }
    }

    /**
     * This list is returned as is by list(), so changes made here show in any view built on it.
     */
    private final List<Item> items = new ArrayList<>();

    public int size() {
        return items.size();
    }

    public void clear() {
        items.clear();
    }

    /** The live list, which an adapter may show. */
    public List<Item> list() {
        return items;
    }

    /** The selectable rows only. */
    public List<Item> cells() {
        List<Item> cells = new ArrayList<>();
        for (Item item : items)
            if (item.type == ItemType.cell)
                cells.add(item);
        return cells;
    }

    public Item get(int index) {
        // An out-of-range index, such as -1 or size(), gives null rather than throwing.
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    public Item get(String id) {
        // When ids are duplicated, the first row in list order is returned.
        for (Item item : items)
            if (item.id.equals(id))
                return item;
        return null;
    }

    public void add(String id, String title, Section section) {
        add(id, title, ItemType.cell, section);
    }

    public void add(String id, String title, ItemType type, Section section) {
        items.add(new Item(id, title, type, section));
    }

    public void add(int index, String id, String title, ItemType type, Section section) {
        // This follows List.add at an index, so any index above size() throws.
        items.add(index, new Item(id, title, type, section));
    }
}
