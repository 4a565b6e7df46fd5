/*
 * An ItemStore that keeps nothing. Loads return null and saves and deletes do nothing; only the
 * two state holders given to the constructor are handed back unchanged.
 */
package app.legal;

import java.util.ArrayList;
import model.Item;
import state.MutableState;
import store.ItemStore;

/** The payment sheet's saved cards: none are kept (the sheet pays with a new card). */
public final class CardsStore implements ItemStore {
    private final MutableState<Object> loadState;
    private final MutableState<Object> errorState;

    public CardsStore(MutableState<Object> loadState, MutableState<Object> errorState) {
        this.loadState = loadState;
        this.errorState = errorState;
    }

    @Override
    public MutableState<Object> getLoadState() {
        return loadState;
    }

    @Override
    public MutableState<Object> getErrorState() {
        return errorState;
    }

    @Override
    public Item loadItem(String key) {
        // Every key, known or not, yields null, so callers see no saved card.
        return null;
    }

    @Override
    public void saveItems(ArrayList items) {
    }

    @Override
    public void deleteItem(String key) {
    }
}
