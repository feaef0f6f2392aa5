/*
 * Searches YouTube videos for a query submitted in a toolbar SearchView and lists the results.
 * Each submit starts a thread that fetches a JSON page from the built search URL and parses it
 * into VideoItems. It then posts back to the UI thread to replace the contents of results and
 * notify the adapter. Clicks and long presses on a video go to ThemeUtils to play the video or
 * show its options.
 */
package feed.reader.app.ui;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;

import com.djchokamusic.app.R;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import feed.reader.app.adapter.VideoAdapter;
import feed.reader.app.listener.VideoListener;
import feed.reader.app.model.VideoItem;
import feed.reader.app.utils.ThemeUtils;

/**
 * YouTube video search: the results of the API's search, with their channel names.
 */
public class SearchActivity extends CommonActivity implements VideoListener {

    /**
     * The list given to the adapter at creation. It is changed only in the runnable posted to the
     * UI thread.
     */
    private final List<VideoItem> results = new ArrayList<>();
    private VideoAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        SearchView searchView = new SearchView(this);
        searchView.setQueryHint(getString(R.string.search_hint));
        // Starts expanded, so the query field is open at once.
        searchView.setIconified(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Only a submitted query runs a search, after trimming.
                search(query.trim());
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false keeps the SearchView's default handling; typing alone starts no
                // search.
                return false;
            }
        });
        // The SearchView is built in code and appended to the toolbar's views.
        toolbar.addView(searchView);

        adapter = new VideoAdapter(this, results);
        // Channel names are shown because results can come from many channels.
        adapter.setHideChannel(false);
        adapter.setClickListener(this);
        RecyclerView recyclerView = findViewById(R.id.search_results);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Runs the search on a background thread and shows its results.
     */
    private void search(final String query) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject page = ThemeUtils.fetchJsonObject(ThemeUtils.buildVideoSearchUrl(query));
                // A null page gives an empty list, so a failed fetch still clears the earlier
                // results.
                final List<VideoItem> found = page != null ? ThemeUtils.fetchVideos(page, 0) : new ArrayList<VideoItem>();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clears before adding, so each search replaces the previous results
                        // instead of appending to them.
                        results.clear();
                        results.addAll(found);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    @Override
    public void onVideoClick(String videoId) {
        ThemeUtils.playVideo(this, videoId);
    }

    @Override
    public void onVideoContextMenu(String videoId, String title, String thumbnailUrl) {
        ThemeUtils.showVideoOptions(this, videoId, title);
    }
}
