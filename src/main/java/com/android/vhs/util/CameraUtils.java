package com.android.vhs.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.View;
import android.view.WindowManager;

import java.util.List;

/**
 * Rotation and focus-area maths for the legacy camera API, after the formulas in its documentation
 * (Camera.setDisplayOrientation, Camera.Parameters.setRotation and setFocusAreas).
 */
public class CameraUtils {

    public static boolean isFocusModeSupported(Camera.Parameters params, String mode) {
        // The platform returns null when the camera reports no focus modes.
        List modes = params.getSupportedFocusModes();
        return modes != null && modes.contains(mode);
    }

    /**
     * The mode to use when continuous-picture is missing: continuous-video, else auto, else null
     * (the camera's own mode is kept).
     */
    public static String getDefaultFocusMode(Camera.Parameters params) {
        // Tried in this order, the first supported one wins: a camera with only auto gets auto.
        String[] modes = new String[]{"continuous-video", "auto"};
        for (int i = 0; i < modes.length; i++) {
            if (isFocusModeSupported(params, modes[i])) {
                return modes[i];
            }
        }
        return null;
    }

    /**
     * The default display's rotation in degrees: 0, 90, 180 or 270.
     */
    public static int getDeviceRotation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Surface.ROTATION_0..ROTATION_270 are 0..3.
        return windowManager.getDefaultDisplay().getRotation() * 90;
    }

    public static int getActivityRotation(Activity activity) {
        // Same value as getDeviceRotation, through the activity's window manager.
        return activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
    }

    /**
     * Rotation for MediaRecorder.setOrientationHint with the phone turned by the given degrees (a
     * multiple of 90); the front camera turns the other way, as its image is mirrored.
     */
    public static int getOrientationHint(int deviceOrientationDegrees, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // E.g. front sensor at 270, phone at 90: (270 - 90 + 360) % 360 = 180; the +360 keeps
            // the result non-negative.
            return (info.orientation - deviceOrientationDegrees + 360) % 360;
        }
        // E.g. back sensor at 90, phone at 270: (90 + 270) % 360 = 0.
        return (info.orientation + deviceOrientationDegrees) % 360;
    }

    /**
     * Clockwise rotation that shows the camera's image upright on a display turned by the given
     * degrees; for the front camera it also undoes the mirroring.
     */
    public static int getCameraDisplayOrientation(int displayRotationDegrees, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // E.g. front sensor at 270, display at 0: 360 - 270 = 90; the outer % turns 360 into
            // 0.
            return (360 - (info.orientation + displayRotationDegrees) % 360) % 360;
        }
        // E.g. back sensor at 90, display at 90: 0.
        return (info.orientation - displayRotationDegrees + 360) % 360;
    }

    /**
     * A square of sidePx pixels around the tap, in the camera's -1000..1000 coordinates: the view is
     * scaled onto -1000..1000, turned back by the display rotation and the edges clamped.
     */
    public static Camera.Area createFocusArea(int x, int y, View preview, int rotationDegrees, int sidePx) {
        // Multiplied before dividing, so integer division loses under one unit: a tap at x 540 on
        // a 1080-wide view gives 0. A view with width or height 0 throws ArithmeticException.
        int centerX = x * 2000 / preview.getWidth() - 1000;
        int centerY = y * 2000 / preview.getHeight() - 1000;
        // Half the side in these units: sidePx 100 on 1080 pixels gives 92, a rect 184 wide.
        int halfWidth = sidePx * 1000 / preview.getWidth();
        int halfHeight = sidePx * 1000 / preview.getHeight();
        int left = centerX - halfWidth;
        int top = centerY - halfHeight;
        int right = centerX + halfWidth;
        int bottom = centerY + halfHeight;

        // The preview shows the sensor turned clockwise by rotationDegrees; turn the rect back.
        Rect rect;
        switch (rotationDegrees) {
            case 90:
                // Turned back by 90: the view's y becomes the sensor's x and the negated view x
                // the sensor's y.
                rect = new Rect(top, -right, bottom, -left);
                break;
            case 180:
                rect = new Rect(-right, -bottom, -left, -top);
                break;
            case 270:
                rect = new Rect(-bottom, left, -top, right);
                break;
            default:
                rect = new Rect(left, top, right, bottom);
        }
        // Clamped after the turn: a tap near an edge gets a smaller area, never one outside
        // -1000..1000.
        rect.set(clamp(rect.left), clamp(rect.top), clamp(rect.right), clamp(rect.bottom));
        // Weight 1000, the highest the camera API accepts.
        return new Camera.Area(rect, 1000);
    }

    private static int clamp(int value) {
        return Math.max(-1000, Math.min(1000, value));
    }
}
