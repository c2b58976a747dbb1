/*
 * A dialog fragment opened through showRatingDialog, which stores the listener before calling show
 * so that onDismiss can reach it. Either button dismisses the dialog, and the rate button first
 * tries the market intent. The listener is held only in a field, so a fragment that the framework
 * recreates has none and reports no dismissal.
 */
package com.lorleria.phone.frag;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.xsldx.shining.phone.flash.call.screen.R;

/**
 * Asks the user to rate the app: rate opens the app's market page, later just closes. The
 * listener hears every dismissal.
 */
public class RatingDialogFragment extends DialogFragment implements View.OnClickListener {

    public interface RatingDismissListener {
        void onDismissed();
    }

    private RatingDismissListener dismissListener;

    public void showRatingDialog(FragmentManager manager, RatingDismissListener listener) {
        dismissListener = listener;
        show(manager, "RatingDialogFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_rating_dialog, container, false);
        root.findViewById(R.id.rating_rate).setOnClickListener(this);
        root.findViewById(R.id.rating_later).setOnClickListener(this);
        return root;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rating_rate) {
            openMarket();
        }
        // The state-loss variant lets a tap that lands after the activity has saved its state
        // still close the dialog instead of throwing.
        dismissAllowingStateLoss();
    }

    private void openMarket() {
        if (getActivity() == null) {
            return;
        }
        // The URI carries the running app's own package name, so the market opens this app's page.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + getActivity().getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No market app: nothing opens.
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismissed();
        }
    }
}
