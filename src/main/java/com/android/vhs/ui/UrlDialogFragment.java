/*
 * MessageDialogFragment that takes its url, title, message and button labels from its arguments
 * bundle, under the keys UrlDialogFragmentBuilder writes. onCreate copies them into the inherited
 * fields while its own OnViewChangedNotifier is installed, so the dialog the base class builds
 * later sees them. The fragment keeps the view from onCreateView until onDestroyView and serves
 * internalFindViewById from it. It fires the notifier from onViewCreated.
 */
package com.android.vhs.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class UrlDialogFragment extends MessageDialogFragment implements HasViews {
    private View view;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public static UrlDialogFragmentBuilder builder() {
        return new UrlDialogFragmentBuilder();
    }

    /**
     * savedInstanceState is not read. The fragment keeps its arguments across recreation, so the
     * fields are refilled from them each time.
     */
    private void loadArguments(Bundle savedInstanceState) {
        readArguments();
    }

    private void readArguments() {
        Bundle args = getArguments();
        // With no arguments, or with a key absent, the field keeps its current value, which is
        // null by default.
        if (args != null) {
            if (args.containsKey("url")) {
                url = args.getString("url");
            }
            if (args.containsKey("negativeButton")) {
                negativeText = args.getString("negativeButton");
            }
            if (args.containsKey("positiveButton")) {
                positiveText = args.getString("positiveButton");
            }
            if (args.containsKey("message")) {
                message = args.getString("message");
            }
            if (args.containsKey("title")) {
                title = args.getString("title");
            }
        }
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView.
        return this.view == null ? null : this.view.findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read while this fragment's notifier is installed, before the base onCreate
        // builds the dialog from the fields.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
        loadArguments(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = super.onCreateView(inflater, container, savedInstanceState);
        return this.view;
    }

    @Override
    public void onDestroyView() {
        this.view = null;
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.onViewChangedNotifier_.notifyViewChanged(this);
    }
}
