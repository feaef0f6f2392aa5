/*
 * Shows a list of strings as single-line ListView rows by wrapping them in an in-memory cursor. It
 * starts with no cursor, so the list stays empty until setTitles builds a MatrixCursor and swaps
 * it in. Rows and getTitle then read the title from column 1.
 */
package feed.reader.app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class TitleListAdapter extends CursorAdapter {

    private String[] columnNames = {"_id", "title"};

    public TitleListAdapter(Context context) {
        // No initial cursor and no auto-requery.
        super(context, null, false);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);

        TitleHolder holder = new TitleHolder();
        holder.titleView = view.findViewById(android.R.id.text1);

        view.setTag(holder);

        return view;
    }

    public String getTitle(int position) {
        // getItem returns the cursor moved to that position, so column 1 is that row's title.
        return ((Cursor) getItem(position)).getString(1);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TitleHolder holder = (TitleHolder) view.getTag();
        holder.titleView.setText(cursor.getString(1));
    }

    public void setTitles(ArrayList<String> titles) {
        MatrixCursor newCursor = new MatrixCursor(columnNames);

        // Ids are list positions, so ["a","b"] becomes rows (0,"a") and (1,"b"); CursorAdapter
        // requires the _id column.
        int id = 0;
        for (String title : titles) {
            String[] values = new String[]{Integer.toString(id), title};
            newCursor.addRow(values);
            id++;
        }

        // changeCursor also closes the previous cursor.
        changeCursor(newCursor);
    }

    private class TitleHolder {
        TextView titleView;
    }
}
