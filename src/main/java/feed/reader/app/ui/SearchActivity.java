package feed.reader.app.ui;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.djchokamusic.app.R;

import java.util.ArrayList;
import java.util.List;

import feed.reader.app.adapter.VideoAdapter;
import feed.reader.app.listener.VideoListener;
import feed.reader.app.model.VideoItem;
import feed.reader.app.utils.ThemeUtils;

/**
 * YouTube video search: the results, with their channel names.
 */
public class SearchActivity extends CommonActivity implements VideoListener {

    private final List<VideoItem> results = new ArrayList<>();
    private VideoAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.search_hint);

        adapter = new VideoAdapter(this, results);
        adapter.setHideChannel(false);
        adapter.setClickListener(this);
        RecyclerView recyclerView = findViewById(R.id.search_results);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onVideoClick(String videoId) {
        ThemeUtils.playVideo(this, videoId);
    }

    @Override
    public void onVideoContextMenu(String videoId, String title, String thumbnailUrl) {
    }
}
