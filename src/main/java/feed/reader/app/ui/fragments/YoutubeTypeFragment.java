/*
 * Lists the stored videos of one YouTube type from the youtube_video table and keeps them filled
 * from the network. On its first view it fetches the first page, unless the type was fetched
 * before. Pull to refresh fetches the first page again, and scrolling near the end fetches the
 * page whose token the last fetch saved. Each fetch runs on a new thread that inserts the videos,
 * saves the next token and the refreshed flag, then posts back to the view to requery. The
 * fragment owns the adapter's cursor: it closes each cursor it replaces, and the last one when the
 * view goes.
 */
package feed.reader.app.ui.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.djchokamusic.app.R;

import org.json.JSONObject;

import feed.reader.app.adapter.VideoCursorAdapter;
import feed.reader.app.database.FeedDatabase;
import feed.reader.app.listener.VideoListener;
import feed.reader.app.listeners.EndlessScrollListener;
import feed.reader.app.model.VideoItem;
import feed.reader.app.utils.PreferenceUtils;
import feed.reader.app.utils.ThemeUtils;
import feed.reader.app.views.RecyclerEmptyErrorView;

/**
 * The videos of one YouTube channel or playlist tab: fetched from the YouTube Data API into
 * youtube_video the first time the tab shows and on pull to refresh, more pages at the end of the
 * list.
 */
public class YoutubeTypeFragment extends Fragment implements VideoListener, SwipeRefreshLayout.OnRefreshListener {

    private VideoCursorAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private boolean isChannel;
    private int typeId;
    private String uniqueId;

    public static YoutubeTypeFragment newInstance(boolean isChannel, int typeId, String uniqueId) {
        YoutubeTypeFragment fragment = new YoutubeTypeFragment();
        Bundle args = new Bundle();
        args.putBoolean("is_channel", isChannel);
        args.putInt("type_id", typeId);
        args.putString("unique_id", uniqueId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are read here so that typeId and uniqueId are set before onViewCreated starts
        // the first fetch.
        isChannel = getArguments().getBoolean("is_channel");
        typeId = getArguments().getInt("type_id");
        uniqueId = getArguments().getString("unique_id");

        View rootView = inflater.inflate(R.layout.fragment_entry_list, container, false);
        swipeRefresh = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);

        RecyclerEmptyErrorView recyclerView = rootView.findViewById(R.id.entry_list);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1);
        recyclerView.setLayoutManager(layoutManager);
        // Starts with no cursor; reload supplies the first one.
        adapter = new VideoCursorAdapter(getActivity(), R.layout.list_item_video, null);
        adapter.setClickListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setEmptyView(rootView.findViewById(R.id.empty_view));
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemCount) {
                // After the last page the saved token is "", so scrolling further sends no
                // request.
                String pageToken = PreferenceUtils.getYouTubeNextPageToken(getActivity(), typeId);
                if (!TextUtils.isEmpty(pageToken)) {
                    fetchVideos(pageToken);
                }
            }
        });
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Shows what is already stored at once, before any network answer arrives.
        reload();
        // The flag is set only after a page was fetched and stored, so a failed first fetch is
        // tried again the next time the view is created.
        if (!PreferenceUtils.isVideoTypeRefreshed(getActivity(), typeId)) {
            fetchVideos(null);
        }
    }

    @Override
    public void onRefresh() {
        fetchVideos(null);
    }

    /**
     * Fetches a page of videos (the first for a null token) on a background thread, stores them
     * and shows the stored videos.
     */
    private void fetchVideos(final String pageToken) {
        if (TextUtils.isEmpty(uniqueId)) {
            swipeRefresh.setRefreshing(false);
            return;
        }
        final Context context = getActivity().getApplicationContext();
        swipeRefresh.setRefreshing(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject page = ThemeUtils.fetchJsonObject(ThemeUtils.buildVideoListUrl(isChannel, uniqueId, pageToken));
                // A null page means the fetch or the parse failed. Nothing is stored, the token
                // and the flag keep their values, and the list is still reloaded so the spinner
                // stops.
                if (page != null) {
                    FeedDatabase db = FeedDatabase.getInstance(context);
                    for (VideoItem video : ThemeUtils.fetchVideos(page, typeId)) {
                        db.insertVideo(video);
                    }
                    // optString yields "" when the answer has no next token. A pull to refresh
                    // reloads the first page, and so sets the token back to the second page's.
                    PreferenceUtils.setYouTubeNextPageToken(context, typeId, page.optString("nextPageToken"));
                    PreferenceUtils.setVideoTypeRefreshed(context, typeId);
                }
                swipeRefresh.post(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the requery once the fragment has left its activity, where
                        // getActivity in reload could be null.
                        if (isAdded()) {
                            reload();
                            swipeRefresh.setRefreshing(false);
                        }
                    }
                });
            }
        }).start();
    }

    private void reload() {
        // Newest first by date_millis; rows with equal date_millis fall back to _id order.
        Cursor cursor = FeedDatabase.getInstance(getActivity()).getDatabase().query("youtube_video", null,
                "type_id = ?", new String[]{String.valueOf(typeId)}, null, null, "date_millis DESC, _id");
        // The old cursor is taken before the swap and closed after it, so the adapter never holds
        // a closed cursor.
        Cursor old = adapter.getCursor();
        adapter.swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    @Override
    public void onDestroyView() {
        if (adapter.getCursor() != null) {
            adapter.getCursor().close();
        }
        super.onDestroyView();
    }

    @Override
    public void onVideoClick(String videoId) {
        ThemeUtils.playVideo(getActivity(), videoId);
    }

    @Override
    public void onVideoContextMenu(String videoId, String title, String thumbnailUrl) {
        ThemeUtils.showVideoOptions(getActivity(), videoId, title);
    }
}
