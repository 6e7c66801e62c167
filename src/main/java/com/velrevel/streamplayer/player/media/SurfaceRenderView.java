/*
 * Shows an ijk player's video in a SurfaceView. The player draws into the view's SurfaceHolder,
 * and the holder's create, change and destroy events go to every registered RenderSurfaceCallback
 * along with one shared handle. setVideoSize, setVideoSampleAspectRatio and setAspectRatio store
 * their values in a RenderMeasure and request a layout, and onMeasure takes its size from it. The
 * created flag and the last surface size let a callback added late receive the events it missed.
 */
package com.velrevel.streamplayer.player.media;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * RenderView on a SurfaceView: the player draws into its SurfaceHolder.
 */
public class SurfaceRenderView extends SurfaceView implements RenderView {

    private final RenderMeasure measure = new RenderMeasure();
    /**
     * A copy-on-write list lets a callback remove itself, or add another, while an event is being
     * sent, with no ConcurrentModificationException.
     */
    private final List<RenderSurfaceCallback> callbacks = new CopyOnWriteArrayList<>();
    private boolean created;
    /**
     * These copy the holder's last state so that addRenderCallback can replay it.
     */
    private int surfaceFormat, surfaceWidth, surfaceHeight;

    /**
     * Every callback gets this same handle. Binding sets the holder as the player's display, and a
     * null player is ignored.
     */
    private final RenderSurfaceHandle handle = new RenderSurfaceHandle() {
        @Override
        public void bindToMediaPlayer(IMediaPlayer mp) {
            if (mp != null) {
                mp.setDisplay(getHolder());
            }
        }

        @Override
        public RenderView getRenderView() {
            return SurfaceRenderView.this;
        }
    };

    public SurfaceRenderView(Context context) {
        super(context);
        getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                created = true;
                // A new surface has no size until surfaceChanged, so the stored size is reset and
                // callbacks get 0x0.
                surfaceWidth = 0;
                surfaceHeight = 0;
                for (RenderSurfaceCallback callback : callbacks) {
                    callback.onSurfaceCreated(handle, 0, 0);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                surfaceFormat = format;
                surfaceWidth = width;
                surfaceHeight = height;
                for (RenderSurfaceCallback callback : callbacks) {
                    callback.onSurfaceChanged(handle, format, width, height);
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                created = false;
                for (RenderSurfaceCallback callback : callbacks) {
                    callback.onSurfaceDestroyed(handle);
                }
            }
        });
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean shouldWaitForResize() {
        // True here because setVideoSize resizes the surface buffer with setFixedSize, and that
        // new size only arrives later through surfaceChanged.
        return true;
    }

    @Override
    public void setVideoSize(int videoWidth, int videoHeight) {
        // Sizes of zero or less are ignored, so the last good size stays in use.
        if (videoWidth > 0 && videoHeight > 0) {
            measure.videoWidth = videoWidth;
            measure.videoHeight = videoHeight;
            // The buffer gets the video's pixel size, while the view's own size comes from
            // onMeasure.
            getHolder().setFixedSize(videoWidth, videoHeight);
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

    // A SurfaceView cannot be turned; rotated video shows as decoded here
    @Override
    public void setVideoRotation(int degree) {
    }

    @Override
    public void setAspectRatio(int aspectRatio) {
        // Not range-checked. In RenderMeasure, any value other than 1 to 5 lays out like mode 0
        // and fits the video into the parent.
        measure.aspectRatio = aspectRatio;
        requestLayout();
    }

    @Override
    public void addRenderCallback(RenderSurfaceCallback callback) {
        callbacks.add(callback);
        // A callback added after surfaceCreated but before surfaceChanged gets only created(0, 0)
        // here, then the real change from the holder later.
        if (created) {
            callback.onSurfaceCreated(handle, surfaceWidth, surfaceHeight);
            if (surfaceWidth > 0 && surfaceHeight > 0) {
                callback.onSurfaceChanged(handle, surfaceFormat, surfaceWidth, surfaceHeight);
            }
        }
    }

    @Override
    public void removeRenderCallback(RenderSurfaceCallback callback) {
        callbacks.remove(callback);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Rotation is never set here, so the specs are not swapped. For example, a 1920x1080 video
        // in mode 0 inside an exact 1080x1920 parent is wider than the parent's 0.5625 ratio, so
        // it is measured 1080 wide and (int)(1080 / 1.7778) = 607 high.
        measure.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(measure.width, measure.height);
    }
}
