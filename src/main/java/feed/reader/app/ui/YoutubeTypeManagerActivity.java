/*
 * Lists the stored YouTube channels and playlists from the youtube_type table, ordered by _order,
 * as titles in a TitleListAdapter. A click opens a dialog titled with that row's title; its delete
 * button asks FeedRepository to remove the matching YouTubeType. The list is not refreshed in the
 * click handler. It is reloaded when the "youtube_type_deleted" preference changes. types and the
 * adapter's titles share positions, and reload rebuilds both together.
 */
package feed.reader.app.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.djchokamusic.app.R;

import java.util.ArrayList;
import java.util.List;

import feed.reader.app.adapter.TitleListAdapter;
import feed.reader.app.database.FeedDatabase;
import feed.reader.app.database.FeedRepository;
import feed.reader.app.model.YouTubeType;
import feed.reader.app.utils.PreferenceUtils;
import feed.reader.app.utils.ThemeUtils;

/**
 * Lists the YouTube channels and playlists; a click offers to delete one.
 */
public class YoutubeTypeManagerActivity extends CommonActivity {

    private TitleListAdapter adapter;
    /**
     * Same order as the adapter's titles, so a list position indexes straight into it.
     */
    private List<YouTubeType> types = new ArrayList<>();

    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    // The reload after a delete is driven by this preference key, not by the
                    // dialog.
                    if ("youtube_type_deleted".equals(key) && !isFinishing()) {
                        reload();
                    }
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.action_manage_youtube);

        adapter = new TitleListAdapter(this);
        ListView listView = findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                new AlertDialog.Builder(YoutubeTypeManagerActivity.this)
                        .setTitle(adapter.getTitle(position))
                        .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Uses the position captured when the dialog opened and reads
                                // types at the time of the click.
                                FeedRepository.deleteYouTubeTypeFromDatabase(YoutubeTypeManagerActivity.this, types.get(position));
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }
        });

        // Registered before the first reload, so a delete made from here is seen.
        PreferenceUtils.registerListener(this, preferenceListener);
        reload();
    }

    private void reload() {
        List<YouTubeType> stored = FeedDatabase.getInstance(this)
                .getYouTubeTypesByQuery("SELECT * FROM youtube_type ORDER BY _order");
        // A null query result becomes an empty list, so the loop and later position lookups never
        // see null.
        types = stored != null ? stored : new ArrayList<YouTubeType>();
        ArrayList<String> titles = new ArrayList<>();
        for (YouTubeType type : types) {
            titles.add(type.getTitle());
        }
        adapter.setTitles(titles);
    }
}
