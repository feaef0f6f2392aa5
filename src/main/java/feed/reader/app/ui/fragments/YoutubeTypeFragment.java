package feed.reader.app.ui.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.djchokamusic.app.R;

import feed.reader.app.adapter.VideoCursorAdapter;
import feed.reader.app.database.FeedDatabase;
import feed.reader.app.listener.VideoListener;
import feed.reader.app.utils.ThemeUtils;
import feed.reader.app.views.RecyclerEmptyErrorView;

/**
 * The videos of one YouTube channel or playlist tab, as stored in youtube_video.
 */
public class YoutubeTypeFragment extends Fragment implements VideoListener {

    private VideoCursorAdapter adapter;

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
        View rootView = inflater.inflate(R.layout.fragment_entry_list, container, false);
        RecyclerEmptyErrorView recyclerView = rootView.findViewById(R.id.entry_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new VideoCursorAdapter(getActivity(), R.layout.list_item_video, null);
        adapter.setClickListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setEmptyView(rootView.findViewById(R.id.empty_view));
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        reload();
    }

    private void reload() {
        Cursor cursor = FeedDatabase.getInstance(getActivity()).getDatabase().query("youtube_video", null,
                "type_id = ?", new String[]{String.valueOf(getArguments().getInt("type_id"))},
                null, null, "date_millis DESC, _id");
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
    }
}
