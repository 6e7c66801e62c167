/*
 * Shows an ijk player's video in a TextureView. When the texture becomes available, a Surface is
 * made from it and kept in a field, and the shared handle gives it to the player through
 * setSurface. Texture events go to every registered callback. Setters store values in a
 * RenderMeasure and request a layout, and onMeasure takes its size from it. Rotation is done by
 * turning the view itself, and RenderMeasure swaps the width and height specs for 90 and 270
 * degrees.
 */
package com.velrevel.streamplayer.player.media;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * RenderView on a TextureView: the player draws into a Surface made from its SurfaceTexture, so
 * the view can be turned for rotated video.
 */
public class TextureRenderView extends TextureView implements RenderView {

    private final RenderMeasure measure = new RenderMeasure();
    private final List<RenderSurfaceCallback> callbacks = new CopyOnWriteArrayList<>();
    /**
     * Non-null only between texture available and texture destroyed. addRenderCallback uses it to
     * tell whether to replay creation.
     */
    private Surface surface;

    /**
     * This single handle goes to every callback and is also returned by getSurfaceHolder.
     */
    private final RenderSurfaceHandle handle = new RenderSurfaceHandle() {
        // Before the texture exists this binds no surface; onSurfaceCreated binds it later
        @Override
        public void bindToMediaPlayer(IMediaPlayer mp) {
            if (mp != null) {
                mp.setSurface(surface);
            }
        }

        @Override
        public RenderView getRenderView() {
            return TextureRenderView.this;
        }
    };

    public TextureRenderView(Context context) {
        super(context);
        setSurfaceTextureListener(new SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                // A fresh Surface is made for each texture and released in
                // onSurfaceTextureDestroyed.
                surface = new Surface(texture);
                for (RenderSurfaceCallback callback : callbacks) {
                    callback.onSurfaceCreated(handle, width, height);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
                for (RenderSurfaceCallback callback : callbacks) {
                    // The texture listener gives no pixel format, so 0 is passed instead.
                    callback.onSurfaceChanged(handle, 0, width, height);
                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                // Callbacks hear of the loss while the surface is still valid. Only after that is
                // it released and cleared, so bindToMediaPlayer and addRenderCallback no longer
                // see it.
                for (RenderSurfaceCallback callback : callbacks) {
                    callback.onSurfaceDestroyed(handle);
                }
                if (surface != null) {
                    surface.release();
                    surface = null;
                }
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });
    }

    public RenderSurfaceHandle getSurfaceHolder() {
        return handle;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean shouldWaitForResize() {
        // No wait is needed, since setVideoSize here only changes the layout and never the surface
        // buffer.
        return false;
    }

    @Override
    public void setVideoSize(int videoWidth, int videoHeight) {
        if (videoWidth > 0 && videoHeight > 0) {
            measure.videoWidth = videoWidth;
            measure.videoHeight = videoHeight;
            requestLayout();
        }
    }

    @Override
    public void setVideoSampleAspectRatio(int sarNum, int sarDen) {
        if (sarNum > 0 && sarDen > 0) {
            measure.sarNum = sarNum;
            measure.sarDen = sarDen;
            requestLayout();
        }
    }

    @Override
    public void setVideoRotation(int degree) {
        // Storing the rotation makes RenderMeasure swap the specs for 90 and 270. For example, a
        // 1080x1920 parent is measured as 1920x1080, so after setRotation turns the view, the box
        // has the parent's shape again.
        measure.rotation = degree;
        setRotation(degree);
        requestLayout();
    }

    @Override
    public void setAspectRatio(int aspectRatio) {
        measure.aspectRatio = aspectRatio;
        requestLayout();
    }

    @Override
    public void addRenderCallback(RenderSurfaceCallback callback) {
        callbacks.add(callback);
        if (surface != null) {
            // Only creation is replayed, using the view's current size; no onSurfaceChanged
            // follows here.
            callback.onSurfaceCreated(handle, getWidth(), getHeight());
        }
    }

    @Override
    public void removeRenderCallback(RenderSurfaceCallback callback) {
        callbacks.remove(callback);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // In fill mode (1), a 640x480 video in an exact 1080x1920 parent is wider than 0.5625, so
        // the else branch runs: height 1920 and width (int)(1920 * 1.3333) = 2560, which is wider
        // than the parent.
        measure.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(measure.width, measure.height);
    }
}
