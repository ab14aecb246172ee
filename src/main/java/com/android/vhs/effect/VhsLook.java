package com.android.vhs.effect;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * The VHS look: one GLSL ES 1.00 program drawing an external (OES) texture over the quad, used by
 * the preview (GlViewHolder) and by processing (EglRenderTarget). Processing's variant writes the
 * colour as Y, U, V (BT.601, limited range, U and V offset by 0.5) into R, G, B.
 */
public class VhsLook {

    /**
     * aTexCoord gets two floats per vertex, so z and w are 0 and 1 and the matrix's translation
     * applies; uAcross is a direction, multiplied with w 0 so the translation drops out. vScreen
     * maps the quad's -1..1 to 0..1.
     */
    public static final String VERTEX_SHADER = ""
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTexCoord;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "uniform vec2 uAcross;\n"
            + "varying vec2 vTexCoord;\n"
            + "varying vec2 vScreen;\n"
            + "varying vec2 vAcross;\n"
            + "void main() {\n"
            + "    gl_Position = aPosition;\n"
            + "    vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
            // the texture-space step of one screen width, so the shifts below go sideways
            + "    vAcross = (uTexMatrix * vec4(uAcross, 0.0, 0.0)).xy;\n"
            + "    vScreen = aPosition.xy * 0.5 + 0.5;\n"
            + "}\n";

    /**
     * Colour bleed (chroma smeared from the left), scan lines, grain moving with uTime (seconds)
     * and a rolling tracking band whose lines jump sideways. Defining YUV_OUTPUT skips the
     * conversion back to RGB.
     */
    public static final String FRAGMENT_SHADER = ""
            + "#extension GL_OES_EGL_image_external : require\n"
            + "#ifdef GL_FRAGMENT_PRECISION_HIGH\n"
            + "precision highp float;\n"
            + "#else\n"
            + "precision mediump float;\n"
            + "#endif\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "uniform float uTime;\n"
            + "varying vec2 vTexCoord;\n"
            + "varying vec2 vScreen;\n"
            + "varying vec2 vAcross;\n"
            + "const vec3 TO_Y = vec3(0.299, 0.587, 0.114);\n"
            + "const vec3 TO_U = vec3(-0.168736, -0.331264, 0.5);\n"
            + "const vec3 TO_V = vec3(0.5, -0.418688, -0.081312);\n"
            + "const float LINES = 240.0;\n"
            + "float noise(vec2 p) {\n"
            + "    return fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453);\n"
            + "}\n"
            + "void main() {\n"
            + "    float line = floor(vScreen.y * LINES);\n"
            + "    float band = 1.0 - smoothstep(0.0, 0.05, abs(vScreen.y - fract(uTime * 0.12)));\n"
            + "    float shift = (noise(vec2(line, uTime)) - 0.5) * (0.002 + 0.03 * band);\n"
            + "    vec2 tc = vTexCoord + vAcross * shift;\n"
            + "    float y = dot(texture2D(sTexture, tc).rgb, TO_Y);\n"
            + "    vec3 smear = (texture2D(sTexture, tc - vAcross * 0.005).rgb\n"
            + "            + texture2D(sTexture, tc - vAcross * 0.010).rgb\n"
            + "            + texture2D(sTexture, tc - vAcross * 0.015).rgb) / 3.0;\n"
            + "    float u = dot(smear, TO_U) * 0.85;\n"
            + "    float v = dot(smear, TO_V) * 0.85;\n"
            + "    y *= 0.9 + 0.1 * sin(vScreen.y * LINES * 6.2831853);\n"
            + "    y += (noise(vScreen * 517.0 + fract(uTime * 7.0) * 61.0) - 0.5) * 0.08;\n"
            + "    y += band * (noise(vec2(vScreen.x * 311.0, line + uTime)) - 0.5) * 0.35;\n"
            + "    y = clamp(y, 0.0, 1.0);\n"
            + "#ifdef YUV_OUTPUT\n"
            // limited range: Y 16..235, U and V 16..240 of 255
            + "    gl_FragColor = vec4(16.0 / 255.0 + y * 219.0 / 255.0, u * 224.0 / 255.0 + 0.5, v * 224.0 / 255.0 + 0.5, 1.0);\n"
            + "#else\n"
            + "    gl_FragColor = vec4(y + 1.402 * v, y - 0.344136 * u - 0.714136 * v, y + 1.772 * u, 1.0);\n"
            + "#endif\n"
            + "}\n";

    /**
     * Compiles and links the look on the current GL context; throws with the driver's log when
     * that fails.
     */
    public static int createProgram(boolean yuvOutput) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        // The define goes first; as a preprocessor line it still leaves the #extension ahead of
        // all other code, as GLSL ES 1.00 requires. With YUV_OUTPUT, y 0..1 becomes
        // 16/255..235/255 and u, v of -0.5..0.5 become about 16/255..240/255. Without it, u and v,
        // scaled by 0.85 to dull the colour, are turned back to RGB.
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER,
                (yuvOutput ? "#define YUV_OUTPUT\n" : "") + FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            throw new RuntimeException("link failed: " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // Checked per shader so the message names the compile step, with that shader's log.
        if (status[0] == GLES20.GL_FALSE) {
            throw new RuntimeException("compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    /**
     * An external texture for a SurfaceTexture, filtered linearly and clamped at the edges.
     */
    public static int createTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        // External textures take no mipmaps, so the minifying filter must be LINEAR or NEAREST.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // External textures allow only clamp-to-edge wrapping.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    /**
     * Draws the texture over the viewport. texCoords are in RenderGeometry's order; texMatrix is
     * the SurfaceTexture's transform (identity where the rows are read back top first); the grain
     * and the band move with nsecs.
     */
    public static void draw(int program, int textureId, FloatBuffer vertices, FloatBuffer texCoords,
                            float[] texMatrix, long nsecs) {
        // Locations are looked up on every call; the names are those in VERTEX_SHADER and
        // FRAGMENT_SHADER, so program must come from createProgram.
        GLES20.glUseProgram(program);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        // glVertexAttribPointer reads from the buffer's position, and the uAcross reads below use
        // absolute indices.
        vertices.position(0);
        // Two floats per vertex, packed tightly (stride 0).
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertices);
        GLES20.glEnableVertexAttribArray(position);
        texCoords.position(0);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, texCoords);
        GLES20.glEnableVertexAttribArray(texCoord);

        // GLES 2 takes only false for transpose. Below, uAcross is (1,0) for NORMAL, (0,1) for
        // ROTATED_90 and (-1,0) for a horizontally flipped NORMAL, so the shifts and the smear run
        // along the screen whatever the turn. uTime: 250 s of nsecs is 250,000 ms, 50,000 after
        // the wrap, 50.0 s; the band then rolls down the screen once every 1/0.12, about 8.3 s.
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
        // bottom-right minus bottom-left: the texture's step across the screen
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "uAcross"),
                texCoords.get(2) - texCoords.get(0), texCoords.get(3) - texCoords.get(1));
        // seconds, wrapped every 100 s so a float keeps the grain fine
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uTime"), nsecs / 1000000 % 100000 / 1000f);

        // Unit 0, matching the sampler value set below.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0);
        // Four vertices in strip order make the quad's two triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // The arrays point at the caller's buffers, so they are not left enabled after the call.
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }
}
