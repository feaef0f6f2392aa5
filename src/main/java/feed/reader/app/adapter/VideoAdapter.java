/*
 * Binds a list of VideoItem objects into RecyclerView rows with a thumbnail, title, duration
 * badge, channel, date and view count. The constructor stores the given list itself, not a copy,
 * so getItemCount and bindVideo read that same object, and changes to it need RecyclerView's
 * notify calls. bindVideo formats the date, shows or hides optional views depending on whether
 * their text is empty, and loads a low-memory thumbnail with Picasso. It also copies the id, title
 * and thumbnail URL into the holder for the context menu. Clicks and long-presses go to the
 * VideoListener from setClickListener.
 */
package feed.reader.app.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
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
import feed.reader.app.model.VideoItem;
import feed.reader.app.util.DateFormatter;
import feed.reader.app.utils.ThemeUtils;

import java.util.List;

import timber.log.Timber;

public class VideoAdapter extends RecyclerView.Adapter {

    private List<VideoItem> videos;
    private Activity activity;
    private VideoListener clickListener;

    /**
     * Channel names stay hidden unless setHideChannel(false) is called before rows bind.
     */
    private boolean hideChannel = true;

    public VideoAdapter(Activity activity, List<VideoItem> videos) {
        this.activity = activity;
        this.videos = videos;
    }

    public VideoHolder createVideoHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.list_item_video, parent, false);

        return new VideoHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createVideoHolder(viewGroup, i);
    }

    public void bindVideo(VideoHolder holder, int i) {

        int placeholderImage = ThemeUtils.getPlaceholderImage(activity);
        // Effectively final, so the click listener below can capture the item from this bind.
        VideoItem video = videos.get(i);

        // Starts as the item's raw date string; each branch below replaces it only with a
        // non-empty result.
        String date = video.getDate();
        String tempDate;

        holder.videoId = video.getVideoId();
        holder.title = video.getTitle();
        holder.thumbnailUrl = video.getThumbnailUrl();

        // Format date
        try {
            // There are three cases. A future timestamp is shown through DateFormatter rather than
            // as relative time. A past one becomes relative text, so a video posted three days ago
            // reads like "3 days ago". Zero means no timestamp is known, and the raw string is
            // formatted instead.
            if (video.getDateMillis() != 0) {
                if (video.getDateMillis() > System.currentTimeMillis()) {
                    tempDate = DateFormatter.formatDate(date);
                    if (!TextUtils.isEmpty(tempDate)) {
                        date = tempDate;
                    }
                } else {
                    CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(video.getDateMillis(), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);
                    if (!TextUtils.isEmpty(relativeDate)) {
                        date = relativeDate.toString();
                    }
                }
            } else {
                tempDate = DateFormatter.formatDate(date);
                if (!TextUtils.isEmpty(tempDate)) {
                    date = tempDate;
                }
            }
        } catch (Exception e) {
            // On failure the raw date string is shown unchanged.
            Timber.e("onBindViewHolder() error= %s", e.getMessage());
        }

        // Set values
        if (!TextUtils.isEmpty(video.getDuration())) {
            holder.durationView.setText(video.getDuration());
            holder.durationView.setVisibility(View.VISIBLE);
        } else {
            holder.durationView.setVisibility(View.GONE);
        }

        holder.titleView.setText(video.getTitle());

        if (!TextUtils.isEmpty(video.getChannelTitle())) {
            // The channel text is filled whether or not hideChannel hides it; an empty channel is
            // always hidden.
            holder.channelView.setVisibility(hideChannel ? View.GONE : View.VISIBLE);
            holder.channelView.setText(video.getChannelTitle());
        } else {
            holder.channelView.setVisibility(View.GONE);
        }

        holder.dateView.setText(date);
        holder.viewsView.setText(video.getViews());

        // The container's visibility follows only whether the view-count string is empty.
        if (TextUtils.isEmpty(video.getViews())) {
            holder.containerView.setVisibility(View.GONE);
        } else {
            holder.containerView.setVisibility(View.VISIBLE);
        }

        // Set thumbnail
        try {
            Picasso.get()
                    .load(video.getThumbnailUrl())
                    .placeholder(placeholderImage)
                    .error(placeholderImage)
                    .fit()
                    .centerCrop()
                    .config(Bitmap.Config.RGB_565)
                    .into(holder.thumbnailView);
        } catch (Exception e) {
            Timber.e("onBindViewHolder(0) error= %s", e.getMessage());
        }

        // Bind OnClickListener
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null check means a click before setClickListener does nothing; the id comes
                // from the VideoItem captured at bind time.
                if (clickListener != null) {
                    clickListener.onVideoClick(video.getVideoId());
                }
            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindVideo((VideoHolder) viewHolder, i);
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    public void setClickListener(VideoListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setHideChannel(boolean hideChannel) {
        this.hideChannel = hideChannel;
    }

    /**
     * Holds view references found once per inflated row, plus the three fields bindVideo copies in
     * for the context menu.
     */
    class VideoHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {

        final ViewGroup rootView;
        final ViewGroup containerView;
        final ImageView thumbnailView;
        final TextView titleView;
        final TextView channelView;
        final TextView dateView;
        final TextView viewsView;
        final TextView durationView;

        String videoId;
        String title;
        String thumbnailUrl;

        VideoHolder(View itemView) {
            super(itemView);

            rootView = itemView.findViewById(R.id.viewRoot);
            containerView = itemView.findViewById(R.id.viewContainer);
            thumbnailView = itemView.findViewById(R.id.thumbnail);
            titleView = itemView.findViewById(R.id.title);
            channelView = itemView.findViewById(R.id.channel);
            dateView = itemView.findViewById(R.id.date);
            viewsView = itemView.findViewById(R.id.views);
            durationView = itemView.findViewById(R.id.duration);

            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            // This call has no null check, so a listener must be set before any long-press. It
            // only reports the video's id, title and thumbnail URL; nothing is added to the menu
            // here.
            clickListener.onVideoContextMenu(videoId, title, thumbnailUrl);
        }
    }

}
