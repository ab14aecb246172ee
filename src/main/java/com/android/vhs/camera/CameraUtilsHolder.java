/*
 * Declares an empty package-private class with no members.
 */
package com.android.vhs.camera;

class CameraUtilsHolder {
}
