package com.rensazo.redub;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayDeque;

/**
 * GLES 2.0 helpers shared by the render threads: textures, quads, blit programs and framebuffers.
 * Everything here must be called on a thread with a current GL context.
 */
public class GLHelpers
{
    private static final String TAG = "GLHelpers";

    /**
     * Creates a GL_TEXTURE_2D with linear filtering and clamp to edge, and leaves it bound.
     */
    public static int createTexture()
    {
        return createTexture(GLES20.GL_TEXTURE_2D);
    }

    /**
     * Creates an external OES texture, as used by SurfaceTexture, and leaves it bound.
     */
    public static int createTextureExternal()
    {
        return createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
    }

    private static int createTexture(int target)
    {
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        GLES20.glBindTexture(target, tex[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return tex[0];
    }

    /**
     * Copies the array into a direct buffer in native order, positioned at 0.
     */
    public static FloatBuffer toFloatBuffer(float[] data)
    {
        FloatBuffer fb = ByteBuffer.allocateDirect(data.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        fb.put(data);
        fb.position(0);
        return fb;
    }

    /**
     * Decodes a raw resource image unscaled as ARGB_8888. Returns null, after logging, on failure.
     */
    public static Bitmap rawToBmp(int rawId)
    {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = false;
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        InputStream is = null;
        try
        {
            is = RedubApp.getAppContext().getResources().openRawResource(rawId);
            return BitmapFactory.decodeStream(is, null, opt);
        }
        catch (Exception e)
        {
            Log.e(TAG, "cannot decode raw resource " + rawId, e);
            return null;
        }
        finally
        {
            closeQuietly(is);
        }
    }

    /**
     * Compiles a shader of the given type from the text of a raw resource. Errors are logged
     * only; a failed shader is deleted and 0 is returned.
     */
    public static int loadShader(int type, int rawId)
    {
        String src = readRawText(rawId);
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, src);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0)
        {
            Log.e(TAG, "shader " + rawId + " failed to compile: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    private static String readRawText(int rawId)
    {
        InputStream is = null;
        try
        {
            is = RedubApp.getAppContext().getResources().openRawResource(rawId);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0)
                out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
        catch (Exception e)
        {
            Log.e(TAG, "cannot read raw resource " + rawId, e);
            return "";
        }
        finally
        {
            closeQuietly(is);
        }
    }

    private static void closeQuietly(InputStream is)
    {
        if (is == null)
            return;
        try
        {
            is.close();
        }
        catch (Exception e)
        {
            // nothing to do
        }
    }

    /**
     * Draws the rect as a textured quad with the program, sampling texture unit 0 and, for
     * programs that have u_lut, the lookup table on unit 1.
     */
    public static void drawRect(GLRect rect, GLBlitProgram prog)
    {
        prog.use();
        GLES20.glUniform1i(prog.mSamplerLoc, 0);
        if (prog.mLutLoc >= 0)
            GLES20.glUniform1i(prog.mLutLoc, 1);
        GLES20.glUniformMatrix4fv(prog.mTransformLoc, 1, false, rect.mMat, 0);
        GLES20.glVertexAttribPointer(prog.mPositionLoc, 3, GLES20.GL_FLOAT, false, 0, rect.mVertices);
        GLES20.glEnableVertexAttribArray(prog.mPositionLoc);
        if (prog.mTexcrdLoc >= 0)
        {
            GLES20.glVertexAttribPointer(prog.mTexcrdLoc, 2, GLES20.GL_FLOAT, false, 0, rect.mTexCoords);
            GLES20.glEnableVertexAttribArray(prog.mTexcrdLoc);
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
        GLES20.glDisableVertexAttribArray(prog.mPositionLoc);
        if (prog.mTexcrdLoc >= 0)
            GLES20.glDisableVertexAttribArray(prog.mTexcrdLoc);
    }

    /**
     * A quad of 4 vertices (x, y, z) drawn as a triangle fan, with texture coordinates and a
     * model matrix. Vertex order is (left, top), (left, bottom), (right, bottom), (right, top),
     * with texture coordinates (0, 1), (0, 0), (1, 0), (1, 1) unless cropped or replaced.
     * translate, rotate and scale post-multiply mMat, so they act in the rect's own frame.
     */
    public static class GLRect
    {
        public float[] mMat = new float[16];
        public FloatBuffer mVertices;
        public FloatBuffer mTexCoords;
        private final ArrayDeque<float[]> mStack = new ArrayDeque<>();

        /**
         * A rect in clip space with the corners exactly as given; they may be reversed on purpose.
         */
        public GLRect(RectF r)
        {
            init(r.left, r.top, r.right, r.bottom, 0.0f, 0.0f);
        }

        /**
         * A rect w wide and h / aspect high, centred on the origin.
         */
        public GLRect(float w, float h, float aspect)
        {
            this(w, h, 0.0f, 0.0f, aspect);
        }

        /**
         * Like GLRect(w, h, aspect), with cropU and cropV of the texture cut off, half on each side.
         */
        public GLRect(float w, float h, float cropU, float cropV, float aspect)
        {
            float hw = w / 2.0f;
            float hh = h / aspect / 2.0f;
            init(-hw, hh, hw, -hh, cropU, cropV);
        }

        private void init(float left, float top, float right, float bottom, float cropU, float cropV)
        {
            Matrix.setIdentityM(mMat, 0);
            mVertices = toFloatBuffer(new float[]{
                    left, top, 0.0f,
                    left, bottom, 0.0f,
                    right, bottom, 0.0f,
                    right, top, 0.0f});
            float u0 = cropU / 2.0f;
            float u1 = 1.0f - cropU / 2.0f;
            float v0 = cropV / 2.0f;
            float v1 = 1.0f - cropV / 2.0f;
            mTexCoords = toFloatBuffer(new float[]{u0, v1, u0, v0, u1, v0, u1, v1});
        }

        public void translate(float x, float y)
        {
            Matrix.translateM(mMat, 0, x, y, 0.0f);
        }

        /**
         * Rotates by angle degrees about the z axis through the pivot (x, y) of the rect's frame.
         */
        public void rotate(float angle, float x, float y)
        {
            Matrix.translateM(mMat, 0, x, y, 0.0f);
            Matrix.rotateM(mMat, 0, angle, 0.0f, 0.0f, 1.0f);
            Matrix.translateM(mMat, 0, -x, -y, 0.0f);
        }

        public void scale(float s)
        {
            Matrix.scaleM(mMat, 0, s, s, 1.0f);
        }

        /**
         * Saves mMat; pop restores the last saved matrix.
         */
        public void push()
        {
            mStack.push(mMat.clone());
        }

        public void pop()
        {
            if (!mStack.isEmpty())
                mMat = mStack.pop();
        }

        /**
         * Tests whether the view pixel (x, y) falls inside the transformed quad, for either
         * winding. The view is taken to cover clip space from -1 to 1 on both axes.
         */
        public boolean isPointInside(View view, float x, float y)
        {
            int w = view.getWidth();
            int h = view.getHeight();
            if (w <= 0 || h <= 0)
                return false;

            float px = 2.0f * x / w - 1.0f;
            float py = 1.0f - 2.0f * y / h;
            float[] xs = new float[4];
            float[] ys = new float[4];
            float[] in = new float[4];
            float[] out = new float[4];
            for (int i = 0; i < 4; i++)
            {
                in[0] = mVertices.get(i * 3);
                in[1] = mVertices.get(i * 3 + 1);
                in[2] = mVertices.get(i * 3 + 2);
                in[3] = 1.0f;
                Matrix.multiplyMV(out, 0, mMat, 0, in, 0);
                float ow = out[3] != 0.0f ? out[3] : 1.0f;
                xs[i] = out[0] / ow;
                ys[i] = out[1] / ow;
            }

            boolean pos = false;
            boolean neg = false;
            for (int i = 0; i < 4; i++)
            {
                int j = (i + 1) % 4;
                float cross = (xs[j] - xs[i]) * (py - ys[i]) - (ys[j] - ys[i]) * (px - xs[i]);
                if (cross > 0)
                    pos = true;
                else if (cross < 0)
                    neg = true;
            }
            return !(pos && neg);
        }
    }

    /**
     * A program built from a raw vertex and fragment shader, with the locations of the common
     * attributes and uniforms (-1 where a shader lacks one).
     */
    public static class GLBlitProgram
    {
        public int mProgram;
        public int mPositionLoc;
        public int mTexcrdLoc;
        public int mTransformLoc;
        public int mSamplerLoc;
        public int mColorLoc;
        public int mLutLoc;

        public GLBlitProgram(int vsRawId, int fsRawId)
        {
            int vs = loadShader(GLES20.GL_VERTEX_SHADER, vsRawId);
            int fs = loadShader(GLES20.GL_FRAGMENT_SHADER, fsRawId);
            mProgram = GLES20.glCreateProgram();
            GLES20.glAttachShader(mProgram, vs);
            GLES20.glAttachShader(mProgram, fs);
            GLES20.glLinkProgram(mProgram);
            int[] status = new int[1];
            GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, status, 0);
            if (status[0] == 0)
                Log.e(TAG, "program failed to link: " + GLES20.glGetProgramInfoLog(mProgram));
            // The program keeps the shaders alive; they go away with it.
            GLES20.glDeleteShader(vs);
            GLES20.glDeleteShader(fs);

            mPositionLoc = GLES20.glGetAttribLocation(mProgram, "a_position");
            mTexcrdLoc = GLES20.glGetAttribLocation(mProgram, "a_texCoord");
            mTransformLoc = GLES20.glGetUniformLocation(mProgram, "u_transform");
            mSamplerLoc = GLES20.glGetUniformLocation(mProgram, "u_texture");
            mColorLoc = GLES20.glGetUniformLocation(mProgram, "u_color");
            mLutLoc = GLES20.glGetUniformLocation(mProgram, "u_lut");
        }

        public void use()
        {
            GLES20.glUseProgram(mProgram);
        }
    }

    /**
     * An RGBA texture of the given size attached to a framebuffer. linear selects GL_LINEAR
     * filtering (buffers drawn scaled); false gives GL_NEAREST (read texel for texel).
     */
    public static class FrameBuffer
    {
        public int mTexName;
        public int mWidth;
        public int mHeight;
        private int mFboName;

        public FrameBuffer(int width, int height, boolean linear)
        {
            mWidth = width;
            mHeight = height;

            mTexName = createTexture();
            if (!linear)
            {
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
            }
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

            int[] fbo = new int[1];
            GLES20.glGenFramebuffers(1, fbo, 0);
            mFboName = fbo[0];
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFboName);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, mTexName, 0);
            int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
            if (status != GLES20.GL_FRAMEBUFFER_COMPLETE)
                Log.e(TAG, "framebuffer " + width + "x" + height + " incomplete: 0x" + Integer.toHexString(status));
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }

        /**
         * Renders into this buffer from now on, with the viewport set to its size.
         */
        public void bind()
        {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFboName);
            GLES20.glViewport(0, 0, mWidth, mHeight);
        }

        /**
         * Renders to the window again; the caller resets the viewport.
         */
        public void unbind()
        {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }

        public void free()
        {
            GLES20.glDeleteFramebuffers(1, new int[]{mFboName}, 0);
            GLES20.glDeleteTextures(1, new int[]{mTexName}, 0);
            mFboName = 0;
            mTexName = 0;
        }
    }
}
