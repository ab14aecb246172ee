/*
 * Fluent builder that stores dialog texts in the inherited args bundle and hands that bundle to a
 * new UrlDialogFragment as its arguments.
 */
package com.android.vhs.ui;

import org.androidannotations.api.builder.FragmentBuilder;

public class UrlDialogFragmentBuilder extends FragmentBuilder<UrlDialogFragmentBuilder, MessageDialogFragment> {

    /**
     * The return type is MessageDialogFragment, but the object is a UrlDialogFragment, which reads
     * the bundle in onCreate.
     */
    public MessageDialogFragment build() {
        UrlDialogFragment fragment_ = new UrlDialogFragment();
        fragment_.setArguments(this.args);
        return fragment_;
    }

    public UrlDialogFragmentBuilder setUrl(String url) {
        // Keys must match the ones UrlDialogFragment reads. Calling a setter twice overwrites the
        // earlier value.
        this.args.putString("url", url);
        return this;
    }

    public UrlDialogFragmentBuilder setNegativeButton(String label) {
        this.args.putString("negativeButton", label);
        return this;
    }

    public UrlDialogFragmentBuilder setPositiveButton(String label) {
        this.args.putString("positiveButton", label);
        return this;
    }

    public UrlDialogFragmentBuilder setMessage(String message) {
        this.args.putString("message", message);
        return this;
    }

    public UrlDialogFragmentBuilder setTitle(String title) {
        this.args.putString("title", title);
        return this;
    }
}
