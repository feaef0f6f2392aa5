/*
 * Inflates a fixed placeholder layout for a pager page that has no entry.
 */
package feed.reader.app.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.djchokamusic.app.R;

/**
 * The page shown where the pager has no entry.
 */
public class EmptyEntryFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the parent adds the returned view itself.
        return inflater.inflate(R.layout.fragment_empty_entry, container, false);
    }
}
