/*
 * Shows the video in a borderless, non-cancelable dialog window that holds a single TextureView,
 * which can be moved, resized or made full-screen over the activity. The TextureView's surface
 * callbacks hand a Surface to the player from the parent class. updateScaleMode recomputes the
 * view's rotation and size whenever the video size, window rectangle, rotation or scale mode
 * changes, using the video dimensions, the dialog window's rectangle and getRotation. View and
 * window changes are posted to the UI thread, and the dialog and view exist only after the
 * constructor's posted runnable has run, so methods check them for null. Touches inside and
 * outside the window are forwarded to native code through m_handle.
 */
package com.netease.neox.media;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class VideoPlayerWindowed extends VideoPlayerMP implements View.OnTouchListener, TextureView.SurfaceTextureListener
{
    private Dialog m_dialog = null;
    private TextureView m_view = null;
    /**
     * The Surface currently given to the player, kept so it can be released once a newer one
     * replaces it.
     */
    private Surface m_surface = null;
    private int m_scale_mode = SM_SHOW_ALL;
    /**
     * Created lazily by the first delayedHide call, together with m_hideRunnable, and then reused.
     */
    private Handler m_hideHandler = null;
    private Runnable m_hideRunnable = null;

    public VideoPlayerWindowed(Activity context)
    {
        super(context);

        final VideoPlayerWindowed player = this;
        // The views are built in a posted runnable, so the constructor returns before m_dialog and
        // m_view exist; every other method tolerates them being null.
        m_context.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // A full-screen theme with no title plus MATCH_PARENT window attributes makes the
                // dialog start out covering the screen, so isVideoPlayerFullScreen reports true
                // until setVideoPlayerSize is called.
                m_dialog = new Dialog(m_context, android.R.style.Theme);
                m_dialog.setCancelable(false);
                m_dialog.setCanceledOnTouchOutside(false);

                m_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                m_view = new TextureView(m_context);
                m_dialog.setContentView(m_view);

                // The listener sits on the decor view so that both ACTION_DOWN inside the window
                // and ACTION_OUTSIDE reach onTouch.
                m_dialog.getWindow().getDecorView().setOnTouchListener(player);
                WindowManager.LayoutParams attr = m_dialog.getWindow().getAttributes();
                attr.x = 0;
                attr.y = 0;
                attr.width = ViewGroup.LayoutParams.MATCH_PARENT;
                attr.height = ViewGroup.LayoutParams.MATCH_PARENT;
                attr.alpha = 1.0f;
                attr.dimAmount = 0.0f;
                attr.gravity = Gravity.TOP | Gravity.START;
                // DIM_BEHIND with a dimAmount of 0 leaves the activity undimmed. NOT_TOUCH_MODAL
                // lets touches outside the window reach the windows behind it, while
                // WATCH_OUTSIDE_TOUCH still reports them here as ACTION_OUTSIDE.
                attr.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
                attr.verticalMargin = 0.0f;
                attr.horizontalMargin = 0.0f;
                m_dialog.getWindow().setAttributes(attr);

                // Immersive flags hide the status and navigation bars; when the user brings them
                // back, the listener below hides them again after AUTO_HIDE_DELAY_MILLIS.
                m_view.setSystemUiVisibility(KITKAT_UI_OPTION);
                m_view.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
                {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility)
                    {
                        delayedHide(AUTO_HIDE_DELAY_MILLIS);
                    }
                });
                m_view.setSurfaceTextureListener(player);
            }
        });
    }

    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;
    private static final int KITKAT_UI_OPTION = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
    private static final int OTHER_UI_OPTION = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

    /**
     * Called from the UI-visibility listener, so the lazily made Handler binds to the UI thread's
     * looper, because a Handler built with no arguments uses the calling thread's looper.
     */
    private void delayedHide(int delayMillis)
    {
        if (m_hideHandler == null)
            m_hideHandler = new Handler();

        if (m_hideRunnable == null)
        {
            m_hideRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    if (m_view != null)
                        m_view.setSystemUiVisibility(KITKAT_UI_OPTION);
                }
            };
        }

        // Dropping the pending run first keeps at most one re-hide queued, so a burst of
        // visibility changes restarts the 3000 ms countdown instead of stacking runs.
        m_hideHandler.removeCallbacks(m_hideRunnable);
        m_hideHandler.postDelayed(m_hideRunnable, delayMillis);
    }

    /**
     * x and y are offsets from the top-left corner because of the TOP|START gravity set in the
     * constructor; after the window moves, the video is laid out again for the new rectangle.
     */
    public void setVideoPlayerSize(final int x, final int y, final int width, final int height)
    {
        if (m_context != null)
        {
            m_context.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if (m_dialog != null)
                    {
                        WindowManager.LayoutParams attr = m_dialog.getWindow().getAttributes();
                        attr.x = x;
                        attr.y = y;
                        attr.width = width;
                        attr.height = height;
                        m_dialog.getWindow().setAttributes(attr);
                        updateScaleMode();
                    }
                }
            });
        }
    }

    /**
     * Width or height values of zero or below, such as MATCH_PARENT (-1), mean the window fills
     * that axis, so the activity's decor view size is used with origin 0. For example,
     * MATCH_PARENT on both axes with a 1920x1080 decor gives Rect(0,0,1920,1080). The method
     * returns null if there is no decor view yet or the size is still empty.
     */
    public Rect getVideoPlayerSize()
    {
        if (m_context != null && m_dialog != null)
        {
            WindowManager.LayoutParams attr = m_dialog.getWindow().getAttributes();
            int xx = attr.x;
            int yy = attr.y;
            int ww = attr.width;
            int hh = attr.height;
            if (m_context != null)
            {
                View view = m_context.getWindow().peekDecorView();
                if (view == null)
                    return null;
                if (ww <= 0)
                {
                    xx = 0;
                    ww = view.getWidth();
                }
                if (hh <= 0)
                {
                    yy = 0;
                    hh = view.getHeight();
                }
                if (ww > 0 && hh > 0)
                    return new Rect(xx, yy, xx + ww, yy + hh);
            }
        }
        return null;
    }

    /**
     * True only when both axes are literally MATCH_PARENT; an explicit size equal to the screen
     * still counts as windowed.
     */
    public boolean isVideoPlayerFullScreen()
    {
        if (m_dialog != null)
        {
            WindowManager.LayoutParams attr = m_dialog.getWindow().getAttributes();
            if (attr.width == ViewGroup.LayoutParams.MATCH_PARENT && attr.height == ViewGroup.LayoutParams.MATCH_PARENT)
                return true;
        }
        return false;
    }

    public void requestVideoPlayerFullScreen()
    {
        if (m_context != null)
        {
            m_context.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if (m_dialog != null)
                    {
                        WindowManager.LayoutParams attr = m_dialog.getWindow().getAttributes();
                        attr.x = 0;
                        attr.y = 0;
                        attr.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        attr.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        m_dialog.getWindow().setAttributes(attr);
                        updateScaleMode();
                    }
                }
            });
        }
    }

    public static final int SM_NO_SCALE = 0; // 不缩放
    public static final int SM_SHOW_ALL = 1; // 全部显示，内切
    public static final int SM_EXACT_FIT = 2; // 全屏填充，拉伸
    public static final int SM_NO_BORDER = 3; // 填满屏幕，外切

    public int getScaleMode()
    {
        return m_scale_mode;
    }

    /**
     * Values outside SM_NO_SCALE..SM_NO_BORDER are ignored and leave the current mode unchanged.
     */
    public void setScaleMode(int mode)
    {
        if (mode >= SM_NO_SCALE && mode <= SM_NO_BORDER)
        {
            m_scale_mode = mode;
            updateScaleMode();
        }
    }

    /**
     * hide keeps the dialog so it can be shown again, unlike the dismiss in destroy and reset.
     */
    public void show(final boolean bShow)
    {
        if (m_context != null)
        {
            m_context.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if (m_view != null)
                        m_view.setVisibility(bShow ? View.VISIBLE : View.INVISIBLE);
                    if (m_dialog != null)
                    {
                        if (bShow)
                            m_dialog.show();
                        else
                            m_dialog.hide();
                    }
                }
            });
        }
    }

    /**
     * Layout is redone so that the value later read through getRotation is applied to the view.
     */
    @Override
    public void setRotation(int rotation)
    {
        super.setRotation(rotation);
        updateScaleMode();
    }

    /**
     * Only the constructor creates the dialog and view, so after this teardown, show,
     * setVideoPlayerSize and the scale updates find them null and do nothing.
     */
    @Override
    public void destroy()
    {
        super.destroy();

        if (m_context != null)
        {
            m_context.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (m_view != null)
                    {
                        m_view.setSurfaceTextureListener(null);
                        m_view = null;
                    }

                    if (m_dialog != null)
                    {
                        m_dialog.dismiss();
                        m_dialog = null;
                    }
                }
            });
        }
    }

    /**
     * Tears down the window in the same way as destroy, so a reset player has no visible dialog
     * afterwards.
     */
    @Override
    public void reset()
    {
        super.reset();
        if (m_context != null)
        {
            m_context.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (m_view != null)
                    {
                        m_view.setSurfaceTextureListener(null);
                        m_view = null;
                    }

                    if (m_dialog != null)
                    {
                        m_dialog.dismiss();
                        m_dialog = null;
                    }
                }
            });
        }
    }

    static public native void nativeOnTouchInside(long handle);

    static public native void nativeOnTouchOutside(long handle);

    /**
     * Locks on this while reading m_handle and calling native code, and skips the call when the
     * handle is 0. Only ACTION_DOWN and ACTION_OUTSIDE are forwarded, and the result of
     * performClick is returned as the handled flag.
     */
    public boolean onTouch(View v, MotionEvent event)
    {
        synchronized (this)
        {
            if (m_handle != 0)
            {
                int action = event.getActionMasked();
                switch (action)
                {
                    case MotionEvent.ACTION_DOWN:
                        nativeOnTouchInside(m_handle);
                        break;
                    case MotionEvent.ACTION_OUTSIDE:
                        nativeOnTouchOutside(m_handle);
                        break;
                }
            }
        }
        return v.performClick();
    }

    /**
     * A new Surface wraps the texture each time it becomes available or changes size, so the
     * player always renders to the current texture; the Surface it replaces is released.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
    {
        if (m_player != null)
        {
            setPlayerSurface(new Surface(surface));
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
    {
        if (m_player != null)
        {
            setPlayerSurface(new Surface(surface));
        }
    }

    /**
     * The player is switched to the new Surface before the old one is released, so it never keeps
     * rendering into a released Surface. Passing null detaches the player and clears m_surface.
     */
    private void setPlayerSurface(Surface surface)
    {
        m_player.setSurface(surface);
        if (m_surface != null)
        {
            m_surface.release();
        }
        m_surface = surface;
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
    {
        // Returning true tells the TextureView to release its SurfaceTexture itself once this
        // callback ends.
        if (m_player != null)
        {
            setPlayerSurface(null);
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface)
    {

    }

    @Override
    public void onPrepared(MediaPlayer player)
    {
        super.onPrepared(player);

        // Re-applying the current mode reruns the layout now that the video dimensions are known,
        // since updateScaleMode skips work while they are 0.
        setScaleMode(m_scale_mode);

        if (m_view != null)
            m_view.setVisibility(View.VISIBLE);

        if (m_dialog != null)
            m_dialog.show();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
    {
        super.onVideoSizeChanged(mp, width, height);
        updateScaleMode();
    }

    /**
     * Runs on the UI thread and returns early until the view, the player, a positive video size
     * and the window rectangle are all available.
     */
    private void updateScaleMode()
    {
        if (m_context == null)
            return;

        m_context.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (m_view == null || m_player == null)
                    return;

                int vw = m_player.getVideoWidth();
                int vh = m_player.getVideoHeight();
                if (vw <= 0 || vh <= 0)
                    return;

                Rect rect = getVideoPlayerSize();

                // Rotations 1 and 3 turn the view by 90 or 270 degrees, so the target rectangle's
                // right and bottom are swapped. For a rectangle at origin this exchanges width and
                // height, e.g. 1920x1080 becomes 1080x1920.
                int angle = getRotation();
                if (angle == 1)
                {
                    if (rect != null)
                    {
                        int tmp = rect.right;
                        rect.right = rect.bottom;
                        rect.bottom = tmp;
                    }
                    m_view.setRotation(90);
                }
                else if (angle == 2)
                    m_view.setRotation(180);
                else if (angle == 3)
                {
                    if (rect != null)
                    {
                        int tmp = rect.right;
                        rect.right = rect.bottom;
                        rect.bottom = tmp;
                    }
                    m_view.setRotation(270);
                }
                else
                    m_view.setRotation(0);

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) m_view.getLayoutParams();
                // Centered, clipping gravity means a view larger than the window, as in
                // SM_NO_BORDER, is cropped equally on both sides.
                params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL | Gravity.CLIP_HORIZONTAL | Gravity.CLIP_VERTICAL;
                if (rect == null)
                    return;

                switch (m_scale_mode)
                {
                    case SM_NO_SCALE:
                        params.width = vw;
                        params.height = vh;
                        break;
                    case SM_SHOW_ALL:
                        // Compares the aspect ratios by cross-multiplying. For a 2000x1000 video
                        // in 1920x1080, 1920*1000 < 1080*2000, so the width becomes 1920 and the
                        // height 1920*1000/2000 = 960. A 1000x1000 video takes the else branch:
                        // height 1080, width 1080.
                        if (rect.width() * vh < rect.height() * vw) // 视频更宽，宽度相等，内切
                        {
                            params.width = rect.width();
                            params.height = params.width * vh / vw;
                        }
                        else
                        {
                            params.height = rect.height();
                            params.width = params.height * vw / vh;
                        }
                        break;
                    case SM_NO_BORDER:
                        // The same test picks the opposite axis. The 2000x1000 video in 1920x1080
                        // gets height 1080 and width 1080*2000/1000 = 2160, and the 240 extra
                        // pixels are clipped.
                        if (rect.width() * vh < rect.height() * vw) // 视频更宽，高度相等，外切
                        {
                            params.height = rect.height();
                            params.width = params.height * vw / vh;
                        }
                        else
                        {
                            params.width = rect.width();
                            params.height = params.width * vh / vw;
                        }
                        break;
                    // Covers SM_EXACT_FIT: the view is stretched to the window, and the video's
                    // aspect ratio is not kept.
                    default:
                        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
                        params.height = FrameLayout.LayoutParams.MATCH_PARENT;
                        break;
                }
                m_view.setLayoutParams(params);
            }
        });
    }

    public void onConfigurationChanged(Activity context, Configuration newConfig)
    {
        Handler handler = new Handler();
        // The relayout is posted 33 ms later rather than run inline, so getVideoPlayerSize reads
        // the decor view after the current configuration message has been handled.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                updateScaleMode();
            }
        }, 33);
    }
}
