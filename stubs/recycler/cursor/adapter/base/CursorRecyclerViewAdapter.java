// Small replacement for the cursor recycler adapter library (not served by any registry): a
// RecyclerView adapter over the rows of a Cursor, with the rows' _id as stable item ids.
package recycler.cursor.adapter.base;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

public abstract class CursorRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Cursor cursor;
    private int idColumn;

    public CursorRecyclerViewAdapter(Cursor cursor) {
        setHasStableIds(true);
        setCursor(cursor);
    }

    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Shows the rows of newCursor. The old cursor is not closed: its owner (a loader) closes it.
     */
    public void swapCursor(Cursor newCursor) {
        if (newCursor == cursor) {
            return;
        }
        setCursor(newCursor);
        notifyDataSetChanged();
    }

    private void setCursor(Cursor newCursor) {
        cursor = newCursor;
        idColumn = newCursor != null ? newCursor.getColumnIndex("_id") : -1;
    }

    private boolean isValid() {
        return cursor != null && !cursor.isClosed();
    }

    @Override
    public int getItemCount() {
        return isValid() ? cursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        if (isValid() && idColumn >= 0 && cursor.moveToPosition(position)) {
            return cursor.getLong(idColumn);
        }
        return RecyclerView.NO_ID;
    }

    public abstract void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor);

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (!isValid()) {
            throw new IllegalStateException("the cursor is null or closed");
        }
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("cannot move the cursor to position " + position);
        }
        onBindViewHolder(viewHolder, cursor);
    }
}
