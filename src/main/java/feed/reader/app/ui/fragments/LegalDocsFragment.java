/*
 * Shows the terms as a dialog with one Accept button. Pressing it stores legal_accepted through
 * PreferenceUtils; closing the dialog any other way leaves the flag false.
 */
package feed.reader.app.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.djchokamusic.app.R;

import feed.reader.app.utils.PreferenceUtils;

/**
 * The terms of the YouTube screen; accepting them is recorded, so the screen stops asking.
 */
public class LegalDocsFragment extends DialogFragment {

    public static LegalDocsFragment newInstance(boolean cancelable) {
        LegalDocsFragment fragment = new LegalDocsFragment();
        Bundle args = new Bundle();
        args.putBoolean("cancelable", cancelable);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Reads the flag that newInstance stored, so the fragment must be created through
        // newInstance. When the flag is false, back and outside touches cannot close the dialog.
        setCancelable(getArguments().getBoolean("cancelable"));
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.legal_docs_title)
                .setMessage(R.string.legal_docs_message)
                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only this button writes the flag, and it only writes true.
                        PreferenceUtils.setLegalAccepted(getActivity(), true);
                    }
                })
                .create();
    }
}
