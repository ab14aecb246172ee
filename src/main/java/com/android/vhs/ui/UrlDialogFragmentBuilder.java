package com.android.vhs.ui;

public class UrlDialogFragmentBuilder extends c.a.a.a.b_2 {

    /**
     * The fragment is returned as the base type but is always a UrlDialogFragment.
     */
    public MessageDialogFragment build() {
        UrlDialogFragment fragment_ = new UrlDialogFragment();
        // Each setter stores under the same key that readArguments reads, so the key strings have
        // to match.
        fragment_.setArguments(this.a);
        return fragment_;
    }

    public UrlDialogFragmentBuilder setUrl(String url) {
        this.a.putString("url", url);
        return this;
    }

    public UrlDialogFragmentBuilder setNegativeButton(String label) {
        this.a.putString("negativeButton", label);
        return this;
    }

    public UrlDialogFragmentBuilder setPositiveButton(String label) {
        this.a.putString("positiveButton", label);
        return this;
    }

    public UrlDialogFragmentBuilder setMessage(String message) {
        this.a.putString("message", message);
        return this;
    }

    public UrlDialogFragmentBuilder setTitle(String title) {
        this.a.putString("title", title);
        return this;
    }
}
