/*
 * Shows feed entries from a database cursor as RecyclerView rows with a title, feed title, date,
 * optional thumbnail and bookmark marker. The cursor base class creates holders through
 * onCreateViewHolder and binds rows through onBindViewHolder, which passes the current row to
 * bindEntry. bindEntry copies the row into EntryHolder fields, formats the date and strips markup
 * from the titles. It styles unread rows in the primary color with bold typefaces and read rows in
 * the secondary color with regular ones, then loads the thumbnail with Picasso. The holder's
 * context menu later reads those same fields.
 */
package feed.reader.app.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.djchokamusic.app.R;
import com.squareup.picasso.Picasso;

import feed.reader.app.listeners.EntryClickListener;
import feed.reader.app.util.DateFormatter;
import feed.reader.app.utils.PreferenceUtils;
import feed.reader.app.utils.ThemeUtils;
import feed.reader.app.util.Typefaces;

import org.jsoup.Jsoup;
import org.jsoup.parser.Parser;

import recycler.cursor.adapter.base.CursorRecyclerViewAdapter;
import timber.log.Timber;

public class EntryAdapter extends CursorRecyclerViewAdapter {

    private Activity activity;
    private int layoutId;

    /**
     * Resolved once in the constructor and reused on every bind; the bold pair styles unread rows
     * and the regular pair styles read rows.
     */
    private Typeface boldTypeface;
    private Typeface regularTypeface;
    private Typeface boldSecondaryTypeface;
    private Typeface regularSecondaryTypeface;

    /**
     * Theme colors are read once, so rows keep the colors of the theme that was active when the
     * adapter was built.
     */
    private final int primaryTextColor;
    private final int secondaryTextColor;

    private EntryClickListener listener;

    public EntryAdapter(Activity activity, int layoutId, Cursor c) {
        super(c);

        this.activity = activity;
        this.layoutId = layoutId;

        boldTypeface = Typefaces.unreadTitle(activity);
        regularTypeface = Typefaces.readTitle(activity);
        boldSecondaryTypeface = Typefaces.unreadSubtitle(activity);
        regularSecondaryTypeface = Typefaces.readSubtitle(activity);

        Resources.Theme theme = this.activity.getTheme();
        TypedValue typedValue = new TypedValue();

        // One TypedValue serves both lookups; its data is copied right after each resolve, so the
        // second lookup can't overwrite the first color.
        theme.resolveAttribute(R.attr.appTextColorPrimary, typedValue, true);
        primaryTextColor = typedValue.data;

        theme.resolveAttribute(R.attr.appTextColorSecondary, typedValue, true);
        secondaryTextColor = typedValue.data;
    }

    public EntryHolder createEntryHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(layoutId, parent, false);

        return new EntryHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        final EntryHolder holder = (EntryHolder) viewHolder;
        bindEntry(holder, cursor);
    }

    public void bindEntry(EntryHolder holder, Cursor cursor) {
        // Looked up on every bind and used as the placeholder image, and also as the error image
        // when cropping is on.
        int placeholderImage = ThemeUtils.getPlaceholderImage(activity);

        // Columns are found by name, so the cursor's query has to supply _id, title, date,
        // date_millis, url, image_url, unread, bookmark, feed_title and show_thumbnails.
        holder.entryId = cursor.getInt(cursor.getColumnIndex("_id"));
        holder.title = cursor.getString(cursor.getColumnIndex("title"));
        holder.date = cursor.getString(cursor.getColumnIndex("date"));
        holder.dateMillis = cursor.getLong(cursor.getColumnIndex("date_millis"));
        holder.url = cursor.getString(cursor.getColumnIndex("url"));

        holder.imageUrl = cursor.getString(cursor.getColumnIndex("image_url"));
        // Flags are stored as integers and only 1 counts as true, so 0 or any other value reads as
        // false.
        holder.unread = cursor.getInt(cursor.getColumnIndex("unread")) == 1;
        holder.bookmarked = cursor.getInt(cursor.getColumnIndex("bookmark")) == 1;
        holder.feedTitle = cursor.getString(cursor.getColumnIndex("feed_title"));

        holder.showThumbnails = cursor.getInt(cursor.getColumnIndex("show_thumbnails")) == 1;

        // Format date
        try {
            // A non-zero timestamp wins, so an entry published two hours ago shows text like "2
            // hours ago". Zero means there is no timestamp, and DateFormatter formats the raw date
            // string instead. In both cases holder.date changes only on a non-empty result, so the
            // raw cursor string is the fallback.
            if (holder.dateMillis != 0) {
                holder.relativeDate = DateUtils.getRelativeTimeSpanString(holder.dateMillis, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);
                if (!TextUtils.isEmpty(holder.relativeDate)) {
                    holder.date = holder.relativeDate.toString();
                }
            } else {
                String tempDate = DateFormatter.formatDate(holder.date);
                if (!TextUtils.isEmpty(tempDate)) {
                    holder.date = tempDate;
                }
            }
        } catch (Exception e) {
            // On any failure above, holder.date keeps the value it already had and binding
            // continues.
            Timber.e("onBindViewHolder() error= %s", e.getMessage());
        }

        // Set values
        try {
            // Titles may carry HTML markup or entities, and text() strips them, so "Tom &amp;
            // Jerry" shows as "Tom & Jerry". If parsing throws, the raw title is shown.
            holder.titleView.setText(Jsoup.parse(holder.title, "", Parser.htmlParser()).text());
        } catch (Exception e) {
            holder.titleView.setText(holder.title);
            Timber.e("onBindViewHolder(0) error= %s", e.getMessage());
        }

        try {
            // Feed titles are stripped of markup the same way as titles; if the plain-text
            // fallback also throws, the error is swallowed so the rest of the row still binds.
            holder.feedTitleView.setText(Jsoup.parse(holder.feedTitle, "", Parser.htmlParser()).text());
        } catch (Exception e) {
            try {
                holder.feedTitleView.setText(holder.feedTitle);
                Timber.e("onBindViewHolder(2) error= %s, id= %s, url= %s", e.getMessage(), holder.entryId, holder.url);
            } catch (Exception ignored) {
            }
        }

        holder.dateView.setText(holder.date);

        // Set read/unread status
        if (holder.unread) {
            holder.titleView.setTextColor(primaryTextColor);
            holder.titleView.setTypeface(boldTypeface);

            holder.feedTitleView.setTextColor(primaryTextColor);
            holder.feedTitleView.setTypeface(boldSecondaryTypeface);

            holder.dateView.setTypeface(boldSecondaryTypeface);
        } else {
            holder.titleView.setTextColor(secondaryTextColor);
            holder.titleView.setTypeface(regularTypeface);

            holder.feedTitleView.setTextColor(secondaryTextColor);
            holder.feedTitleView.setTypeface(regularSecondaryTypeface);

            holder.dateView.setTypeface(regularSecondaryTypeface);
        }

        // Load thumbnail image
        boolean showImages = PreferenceUtils.isShowImagesEnabled(activity);
        // A thumbnail needs all three: the global image preference, the per-feed show_thumbnails
        // flag and a non-empty image URL. Otherwise the view is set to GONE, so a recycled row
        // shows no image slot.
        if (showImages && holder.showThumbnails && !TextUtils.isEmpty(holder.imageUrl)) {
            holder.thumbnailView.setVisibility(View.VISIBLE);

            try {
                // With cropping on, the image is resized to the view's bounds, center-cropped, and
                // the placeholder is also used on error; without cropping, Picasso loads the image
                // unresized with only a placeholder.
                if (PreferenceUtils.isThumbnailCropEnabled(activity)) {
                    Picasso.get()
                            .load(holder.imageUrl)
                            .placeholder(placeholderImage)
                            .error(placeholderImage)
                            .fit()
                            .centerCrop()
                            .into(holder.thumbnailView);
                } else {
                    Picasso.get()
                            .load(holder.imageUrl)
                            .placeholder(placeholderImage)
                            .into(holder.thumbnailView);
                }
            } catch (Exception e) {
                // If building or starting the request throws, the thumbnail area is hidden and the
                // row still binds.
                holder.thumbnailView.setVisibility(View.GONE);
                Timber.e("onBindViewHolder(4) error= %s", e.getMessage());
            }

        } else {
            holder.thumbnailView.setVisibility(View.GONE);
        }

        // The bookmark marker is visible only when the bookmark column is 1.
        holder.bookmarkView.setVisibility(holder.bookmarked ? View.VISIBLE : View.GONE);

        // Bind OnClickListener
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onEntrySelected(holder.entryId);
            }
        });
    }

    public void setListener(EntryClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createEntryHolder(parent, viewType);
    }

    /**
     * View references are looked up once per inflated layout; the row fields below are overwritten
     * on every bind and read by onCreateContextMenu.
     */
    public class EntryHolder extends RecyclerView.ViewHolder
            implements View.OnCreateContextMenuListener {
        final ViewGroup rootView;
        final ImageView thumbnailView;
        final View bookmarkView;
        final TextView titleView;
        final TextView feedTitleView;
        final TextView dateView;

        int entryId;
        String date;
        long dateMillis;
        String title;
        String url;
        String imageUrl;
        String feedTitle;
        CharSequence relativeDate;

        boolean unread;
        boolean bookmarked;
        boolean showThumbnails;

        EntryHolder(View view) {
            super(view);

            rootView = view.findViewById(R.id.viewRoot);
            thumbnailView = view.findViewById(R.id.imageView);
            bookmarkView = view.findViewById(R.id.bookmark);
            titleView = view.findViewById(R.id.titleTextView);
            feedTitleView = view.findViewById(R.id.feedTitleTextView);
            dateView = view.findViewById(R.id.dateTextView);

            // A long-press on the row builds its menu through onCreateContextMenu below.
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            // The listener receives the entry id before the menu is inflated; the header and
            // toggle labels then come from this holder's last-bound fields. This call also has no
            // null check.
            listener.onEntryContextMenu(entryId);

            MenuInflater inflater = activity.getMenuInflater();
            inflater.inflate(R.menu.context_entry_list, menu);

            try {
                // The header uses the markup-stripped title and falls back to the raw title if
                // parsing throws.
                menu.setHeaderTitle(Jsoup.parse(title, "", Parser.htmlParser()).text());
            } catch (Exception e) {
                menu.setHeaderTitle(title);
            }

            MenuItem bookmarkItem = menu.findItem(R.id.context_selection_toggle_favorite);
            // Items are looked up by id and skipped when the inflated menu does not contain them.
            if (bookmarkItem != null) {
                // Labels offer the opposite of the current state: a bookmarked entry offers
                // un-bookmark, and an unread entry offers mark-as-read.
                bookmarkItem.setTitle(bookmarked ? R.string.context_toggle_un_bookmark : R.string.context_toggle_bookmark);
            }

            MenuItem readItem = menu.findItem(R.id.context_selection_toggle_unread);
            if (readItem != null) {
                readItem.setTitle(unread ? R.string.context_toggle_read : R.string.context_toggle_unread);
            }
        }
    }

}
