package com.android.vhs.media;

/**
 * Empty package-private class with no members.
 */
class MediaPlaceholder {
}
