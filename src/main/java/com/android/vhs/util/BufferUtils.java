package com.android.vhs.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class BufferUtils {

    /**
     * A direct, native-order copy of the values, positioned at 0, as GLES20.glVertexAttribPointer
     * needs.
     */
    public static FloatBuffer createFloatBuffer(float[] values) {
        // 4 bytes a float; a direct buffer, so GL can read it outside the Java heap.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        buffer.put(values);
        // put leaves the position at the end, so it is rewound.
        buffer.position(0);
        return buffer;
    }
}
