/*
 * Stand-in for the host platform's toolbar. A click on an item asks each listener's
 * beforeItemClick, and only when none cancels calls their itemClick.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {

    private final List<ItemClickListener> listeners = new ArrayList<>();

    public Toolbar(String key) {
        super(key);
    }

    public void addItemClickListener(ItemClickListener listener) {
        listeners.add(listener);
    }

    /**
     * Clicks the item; false when a listener cancelled it.
     */
    public boolean click(String itemKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey);
        for (ItemClickListener listener : listeners) {
            listener.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return false;
        }
        for (ItemClickListener listener : listeners) {
            listener.itemClick(new ItemClickEvent(this, itemKey));
        }
        return true;
    }
}
