/*
 * Receives callbacks when a list item is drawn into a view, inserted, moved or removed, each with
 * an index and the item.
 */
package app.events;

import adapter.AdapterItem;

import android.view.View;

public interface ListEventListener {

    void onItemDrawn(View view, int comment, AdapterItem item);

    void onItemInserted(int position, AdapterItem item);

    void onItemMoved(int fromPosition, CommentsAdapterItem item);

    void onItemRemoved(int position, CommentsAdapterItem item);
}
