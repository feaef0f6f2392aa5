/*
 * Binds video rows from a database cursor into RecyclerView rows with a thumbnail, title,
 * duration, channel, date and view count, using a layout chosen by the caller. The cursor base
 * class creates holders through onCreateViewHolder and binds rows through onBindViewHolder, which
 * passes the current row to bindVideo. bindVideo copies the row into VideoCursorHolder fields,
 * formats the date, shows or hides optional views depending on whether their text is empty, and
 * loads the thumbnail with Picasso. Clicks and long-presses both call the VideoListener from
 * setClickListener without a null check, so it has to be set before the list is used.
 */
package feed.reader.app.adapter;

import android.app.Activity;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.djchokamusic.app.R;
import com.squareup.picasso.Picasso;

import feed.reader.app.listener.VideoListener;
import feed.reader.app.util.DateFormatter;
import feed.reader.app.utils.ThemeUtils;

import recycler.cursor.adapter.base.CursorRecyclerViewAdapter;
import timber.log.Timber;

public class VideoCursorAdapter extends CursorRecyclerViewAdapter {

    private int layoutId;
    private Activity activity;
    private VideoListener clickListener;

    /**
     * Channel names stay hidden by default; setHideChannel(false) has to come before rows bind for
     * them to show.
     */
    private boolean hideChannel = true;

    public VideoCursorAdapter(Activity activity, int layoutId, Cursor c) {
        super(c);

        this.activity = activity;
        this.layoutId = layoutId;
    }

    /**
     * Inflates the layoutId given to the constructor, which has to contain every view id that
     * VideoCursorHolder looks up.
     */
    public VideoCursorHolder createVideoHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(layoutId, parent, false);

        return new VideoCursorHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        VideoCursorAdapter.VideoCursorHolder holder = (VideoCursorAdapter.VideoCursorHolder) viewHolder;
        bindVideo(holder, cursor);
    }

    public void bindVideo(VideoCursorHolder holder, Cursor cursor) {
        int placeholderImage = ThemeUtils.getPlaceholderImage(activity);

        // Columns are found by name; the query has to supply videoId, title, channel_title, date,
        // date_millis, duration, views and thumb.
        holder.videoId = cursor.getString(cursor.getColumnIndex("videoId"));
        holder.title = cursor.getString(cursor.getColumnIndex("title"));
        holder.channelTitle = cursor.getString(cursor.getColumnIndex("channel_title"));
        holder.date = cursor.getString(cursor.getColumnIndex("date"));
        holder.dateMillis = cursor.getLong(cursor.getColumnIndex("date_millis"));
        holder.duration = cursor.getString(cursor.getColumnIndex("duration"));
        holder.views = cursor.getString(cursor.getColumnIndex("views"));
        holder.thumbnailUrl = cursor.getString(cursor.getColumnIndex("thumb"));

        // Format date
        try {
            // A future timestamp falls back to the formatted string. A past one becomes relative
            // text, so a video posted five minutes ago reads like "5 minutes ago". Zero means no
            // timestamp, and the raw date is formatted instead. holder.date changes only on a
            // non-empty result, so the cursor's raw string is the fallback.
            if (holder.dateMillis != 0) {
                if (holder.dateMillis > System.currentTimeMillis()) {
                    String tempDate = DateFormatter.formatDate(holder.date);
                    if (!TextUtils.isEmpty(tempDate)) {
                        holder.date = tempDate;
                    }
                } else {
                    holder.relativeDate = DateUtils.getRelativeTimeSpanString(holder.dateMillis, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);
                    if (!TextUtils.isEmpty(holder.relativeDate)) {
                        holder.date = holder.relativeDate.toString();
                    }
                }
            } else {
                String tempDate = DateFormatter.formatDate(holder.date);
                if (!TextUtils.isEmpty(tempDate)) {
                    holder.date = tempDate;
                }
            }
        } catch (Exception e) {
            // Any failure leaves holder.date as it was read from the cursor.
            Timber.e("onBindViewHolder() error= %s", e.getMessage());
        }

        // Set values
        if (!TextUtils.isEmpty(holder.duration)) {
            holder.durationView.setText(holder.duration);
            holder.durationView.setVisibility(View.VISIBLE);
        } else {
            holder.durationView.setVisibility(View.GONE);
        }

        holder.titleView.setText(holder.title);

        if (!TextUtils.isEmpty(holder.channelTitle)) {
            // The channel text is filled even when hideChannel hides it; an empty channel is
            // hidden either way.
            holder.channelView.setVisibility(hideChannel ? View.GONE : View.VISIBLE);
            holder.channelView.setText(holder.channelTitle);
        } else {
            holder.channelView.setVisibility(View.GONE);
        }

        holder.dateView.setText(holder.date);
        holder.viewsView.setText(holder.views);

        // The container's visibility follows only whether the views string is empty.
        if (TextUtils.isEmpty(holder.views)) {
            holder.containerView.setVisibility(View.GONE);
        } else {
            holder.containerView.setVisibility(View.VISIBLE);
        }

        // Set thumbnail
        try {
            // No bitmap config is set here, unlike in VideoAdapter, so Picasso's default applies.
            Picasso.get()
                    .load(holder.thumbnailUrl)
                    .placeholder(placeholderImage)
                    .error(placeholderImage)
                    .fit()
                    .centerCrop()
                    .into(holder.thumbnailView);
        } catch (Exception e) {
            Timber.e("onBindViewHolder(0) error= %s", e.getMessage());
        }

        // Bind OnClickListener
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads holder.videoId at click time, which is the id of the row this holder last
                // bound.
                clickListener.onVideoClick(holder.videoId);
            }
        });
    }

    public void setClickListener(VideoListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setHideChannel(boolean hideChannel) {
        this.hideChannel = hideChannel;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createVideoHolder(parent, viewType);
    }

    /**
     * View references are found once per inflated layout; the string fields are rewritten on every
     * bind, and the context menu reads three of them.
     */
    class VideoCursorHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {

        final ViewGroup rootView;
        final ViewGroup containerView;
        final ImageView thumbnailView;
        final TextView titleView;
        final TextView channelView;
        final TextView dateView;
        final TextView durationView;
        final TextView viewsView;

        String videoId;
        String title;
        String channelTitle;
        String date;
        long dateMillis;
        String thumbnailUrl;
        String duration;
        String views;
        CharSequence relativeDate;

        VideoCursorHolder(View itemView) {
            super(itemView);

            rootView = itemView.findViewById(R.id.viewRoot);
            containerView = itemView.findViewById(R.id.viewContainer);
            thumbnailView = itemView.findViewById(R.id.thumbnail);
            titleView = itemView.findViewById(R.id.title);
            channelView = itemView.findViewById(R.id.channel);
            dateView = itemView.findViewById(R.id.date);
            durationView = itemView.findViewById(R.id.duration);
            viewsView = itemView.findViewById(R.id.views);

            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            // Only reports the long-pressed video's id, title and thumbnail URL; nothing is added
            // to the menu here.
            clickListener.onVideoContextMenu(videoId, title, thumbnailUrl);
        }
    }

}
