/*
 * Item storage contract: load, save and delete items by string key, plus MutableState holders for
 * load and error state.
 */
package store;

import model.Item;
import state.MutableState;

import java.util.ArrayList;

public interface ItemStore {
    MutableState getLoadState();

    MutableState getErrorState();

    Item loadItem(String key);

    void saveItems(ArrayList items);

    void deleteItem(String key);
}
