/*
 * Keeps the app-wide list of selected entries behind one shared instance and tells registered
 * listeners after each change. Mutators edit the list and then post a notification to the main
 * thread. Queries scan the list either by object equality or by key. getItems hands out copies, so
 * the internal list changes only through this class's methods. Every stored item needs a non-null
 * key, since lookups call getKey().equals on it.
 */
package unnamed;

import com.lanmevia.shareit.App;
import com.lanmevia.shareit.bean.FolderListItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SelectionManager {

    private static SelectionManager instance = new SelectionManager();
    private List<Item> items = new ArrayList<>();
    private ArrayList<SelectionListener> listeners = new ArrayList<>();
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private boolean updating;

    private SelectionManager() {
    }

    public boolean isUpdating() {
        return updating;
    }

    public void setUpdating(boolean b) {
        updating = b;
    }

    public void addListener(SelectionListener listener) {
        listeners.add(listener);
    }

    public void removeListener(SelectionListener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners run later on the main thread, and each receives its own copy of the items. Adding
     * or removing a listener inside onSelectionChanged does not affect the round of notifications
     * already in progress.
     */
    private void notifyListeners() {
        // Both getItems calls run when the posted task executes, so listeners see the list as it
        // is then, not as it was at the change. Two quick changes post two tasks that may both
        // report the same final state.
        App.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (SelectionListener listener : new ArrayList<>(listeners)) {
                    listener.onSelectionChanged(SelectionManager.this, getItems().size(), getItems());
                }
            }
        });
    }

    public static SelectionManager getInstance() {
        return instance;
    }

    /**
     * Does not check for duplicates: adding the same item twice stores it twice, and findItem
     * returns the first one with a matching key.
     */
    public void addItem(Item item) {
        items.add(item);
        notifyListeners();
    }

    /**
     * Relies on Item.equals and removes only the first equal entry, yet always notifies even when
     * nothing matched.
     */
    public void removeItem(Item item) {
        items.remove(item);
        notifyListeners();
    }

    public void removeItemByKey(String key) {
        if (key == null) {
            return;
        }

        Item item = findItem(key);
        if (item != null) {
            removeItem(item);
        }
    }

    /**
     * Matches by key rather than equality, so a passed item removes every stored item with the
     * same key. Listeners are told only when at least one match was found.
     */
    public void removeItems(List<? extends Item> itemList) {
        if (itemList == null) {
            return;
        }

        List<Item> delItems = new ArrayList<>();
        for (Item item : itemList) {
            for (Item i : items) {
                if (i.getKey().equals(item.getKey())) {
                    delItems.add(i);
                }
            }
        }

        if (delItems.size() > 0) {
            items.removeAll(delItems);
            notifyListeners();
        }
    }

    public void addItems(List<? extends Item> itemList) {
        if (itemList == null) {
            return;
        }

        items.addAll(itemList);
        notifyListeners();
    }

    public Item findItem(String key) {
        if (key == null) {
            return null;
        }

        for (Item item : items) {
            if (item.getKey().equals(key)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Uses equals, unlike containsAllKeys, which compares keys only; an empty list yields true.
     */
    public boolean containsAllItems(List<? extends Item> list) {
        return list != null && items.containsAll(list);
    }

    public boolean containsKeyOfType(String key) {
        if (key == null) {
            return false;
        }

        for (Item item : items) {
            if (item instanceof FolderListItem && item.getKey().equals(key)) {
                return true;
            }
        }
        return false;
    }

    public void removeAllByKey(List<FolderListItem> list) {
        if (list == null) {
            return;
        }

        List<Item> delItems = new ArrayList<>();
        for (FolderListItem f : list) {
            for (Item item : items) {
                if (item.getKey().equals(f.getKey())) {
                    delItems.add(item);
                }
            }
        }

        if (delItems.size() > 0) {
            items.removeAll(delItems);
            notifyListeners();
        }
    }

    /**
     * Compares key sets, so duplicates and order are ignored: stored keys {a,b} and list keys
     * [b,b] give true, and a null list gives false.
     */
    public boolean containsAllKeys(List<? extends Item> list) {
        if (list != null) {
            Set<Object> set = new HashSet<>();
            for (Item i : list) {
                set.add(i.getKey());
            }

            Set<Object> itemSet = new HashSet<>();
            for (Item i : items) {
                itemSet.add(i.getKey());
            }

            return itemSet.containsAll(set);
        }
        return false;
    }

    public void removeBean(FolderListItem bean) {
        removeItem(bean);
    }

    public FolderListItem findBean(String key, int type) {
        if (key == null) {
            return null;
        }

        for (Item item : items) {
            if (item instanceof FolderListItem && item.getKey().equals(key) && item.getType() == type) {
                return (FolderListItem) item;
            }
        }
        return null;
    }

    /**
     * A null key gives false, since equals(null) never matches.
     */
    public boolean containsKey(String key) {
        if (items.size() > 0) {
            for (Item item : items) {
                if (item.getKey().equals(key)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns a fresh list on each call; changing it leaves the selection untouched.
     */
    public List<Item> getItems() {
        List<Item> allItems = new ArrayList<>();
        allItems.addAll(items);
        return allItems;
    }

    public void clear() {
        items.clear();
        notifyListeners();
    }

    public interface SelectionListener {
        void onSelectionChanged(SelectionManager manager, int total, List<Item> items);
    }
}
