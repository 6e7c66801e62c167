package com.velrevel.streamplayer.player.media;

import android.view.View;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * A view that shows the video of an ijk player: LocalPlayback adds it to its container, binds the
 * player once the surface exists and picks one of the aspect modes 0..5 (fit into the parent, fill
 * the parent, the video's own size, the parent's size, 16:9 and 4:3 fitted into the parent).
 */
public interface RenderView {

    View getView();

    // True when playback should wait until the surface has the video's size
    boolean shouldWaitForResize();

    void setVideoSize(int videoWidth, int videoHeight);

    void setVideoSampleAspectRatio(int sarNum, int sarDen);

    void setVideoRotation(int degree);

    void setAspectRatio(int aspectRatio);

    void addRenderCallback(RenderSurfaceCallback callback);

    void removeRenderCallback(RenderSurfaceCallback callback);

    interface RenderSurfaceHandle {
        void bindToMediaPlayer(IMediaPlayer mp);

        RenderView getRenderView();
    }

    interface RenderSurfaceCallback {
        void onSurfaceCreated(RenderSurfaceHandle holder, int width, int height);

        void onSurfaceChanged(RenderSurfaceHandle holder, int format, int width, int height);

        void onSurfaceDestroyed(RenderSurfaceHandle holder);
    }
}

/**
 * The size a render view takes for the video's size, sample aspect ratio, rotation and the
 * aspect mode.
 */
class RenderMeasure {
    int videoWidth, videoHeight, sarNum, sarDen, rotation, aspectRatio;
    int width, height;

    void measure(int widthSpec, int heightSpec) {
        if (rotation == 90 || rotation == 270) {
            int spec = widthSpec;
            widthSpec = heightSpec;
            heightSpec = spec;
        }
        width = View.getDefaultSize(videoWidth, widthSpec);
        height = View.getDefaultSize(videoHeight, heightSpec);
        if (aspectRatio == 3) {
            width = View.MeasureSpec.getSize(widthSpec);
            height = View.MeasureSpec.getSize(heightSpec);
            return;
        }
        if (videoWidth <= 0 || videoHeight <= 0) {
            return;
        }
        float aspect = videoWidth / (float) videoHeight;
        if (sarNum > 0 && sarDen > 0) {
            aspect = aspect * sarNum / sarDen;
        }
        if (aspectRatio == 4) {
            aspect = 16f / 9f;
        } else if (aspectRatio == 5) {
            aspect = 4f / 3f;
        }
        int ownWidth = (int) (videoHeight * aspect);
        int maxWidth = View.MeasureSpec.getMode(widthSpec) == View.MeasureSpec.UNSPECIFIED ? ownWidth : View.MeasureSpec.getSize(widthSpec);
        int maxHeight = View.MeasureSpec.getMode(heightSpec) == View.MeasureSpec.UNSPECIFIED ? videoHeight : View.MeasureSpec.getSize(heightSpec);
        if (aspectRatio == 2 && ownWidth <= maxWidth && videoHeight <= maxHeight) {
            width = ownWidth;
            height = videoHeight;
            return;
        }
        boolean wider = aspect > maxWidth / (float) Math.max(maxHeight, 1);
        if (aspectRatio == 1 ? !wider : wider) {
            width = maxWidth;
            height = (int) (maxWidth / aspect);
        } else {
            height = maxHeight;
            width = (int) (maxHeight * aspect);
        }
    }
}
