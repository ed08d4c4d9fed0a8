/*
 * Plays a local video file full screen. The file comes from the "path" intent extra. If that extra
 * is missing or no file exists there, the activity shows a toast and finishes. Media3 PlayerView
 * and ExoPlayer are reached only through reflection, so playback works whether or not those
 * classes can be loaded. If any step of that setup throws, the partial player is released, its
 * view is removed, and a platform VideoView with a MediaController is used instead. Both paths
 * consume touches, toggle their controls on release and re-hide the system bars. The exoPlayer and
 * fallback fields hold whichever player is live, so onDestroy can release it.
 */
package com.lantenex.player.eagle;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.lang.reflect.Method;

public final class EagleOfflinePlayerActivity extends Activity {
    /**
     * Typed as Object because the Media3 classes are only known by name at run time; it stays null
     * unless the builder's build call succeeded.
     */
    private Object exoPlayer;
    /**
     * Assigned before the player is built, so it can briefly be non-null during a failed setup;
     * the catch in startMedia3 resets it to null.
     */
    private Object media3PlayerView;
    private VideoView fallback;
    private MediaController fallbackController;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for as long as this window is shown, since playback itself does
        // not hold the screen on here.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hideSystemBars();
        String path = getIntent().getStringExtra("path");
        if (path == null || !new File(path).exists()) {
            Toast.makeText(this, EagleWords.from(this).downloadWord(EagleWords.MISSING_FILE), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        setContentView(root);
        // The black root is installed first so that whichever start method runs only has to add
        // its own view to it.
        if (!startMedia3(root, path)) startFallback(root, path);
    }

    private boolean startMedia3(FrameLayout root, String path) {
        try {
            // Class.forName throws when Media3 is absent; the catch below then clears everything
            // and returns false, so onCreate falls back to VideoView.
            Class<?> playerViewClass = Class.forName("androidx.media3.ui.PlayerView");
            Object view = playerViewClass.getConstructor(Context.class).newInstance(this);
            if (!(view instanceof View)) return false;
            media3PlayerView = view;
            root.addView((View) view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            Class<?> builderClass = Class.forName("androidx.media3.exoplayer.ExoPlayer$Builder");
            Object builder = builderClass.getConstructor(Context.class).newInstance(this);
            // Lookups go by name and parameter count rather than by exact signature, because the
            // argument types cannot be named at compile time.
            exoPlayer = method(builderClass, "build", 0).invoke(builder);
            method(playerViewClass, "setPlayer", 1).invoke(view, exoPlayer);
            // A failure of setUseController is ignored on its own, whereas a failure of setPlayer
            // above aborts the whole Media3 setup.
            try { method(playerViewClass, "setUseController", 1).invoke(view, true); } catch (Exception ignored) {}
            // Values are passed boxed; reflective invoke unboxes them for primitive parameters,
            // and invokeOptional silently skips any setter this PlayerView lacks.
            invokeOptional(playerViewClass, view, "setControllerShowTimeoutMs", 3000);
            invokeOptional(playerViewClass, view, "setControllerAutoShow", true);
            invokeOptional(playerViewClass, view, "setControllerHideOnTouch", true);
            invokeOptional(playerViewClass, view, "setControllerAnimationEnabled", true);
            invokeOptional(playerViewClass, view, "setShowBuffering", 1);
            ((View) view).setOnTouchListener(new View.OnTouchListener(){@Override public boolean onTouch(View v,MotionEvent e){if(e.getAction()==MotionEvent.ACTION_UP){hideSystemBars();toggleMedia3Controls();}return true;}});
            Class<?> mediaItemClass = Class.forName("androidx.media3.common.MediaItem");
            // fromUri is static, so it is invoked with a null receiver; it is found by its exact
            // Uri signature rather than through method().
            Object item = mediaItemClass.getMethod("fromUri", Uri.class).invoke(null, Uri.fromFile(new File(path)));
            method(exoPlayer.getClass(), "setMediaItem", 1).invoke(exoPlayer, item);
            method(exoPlayer.getClass(), "prepare", 0).invoke(exoPlayer);
            // With playWhenReady set to true, playback begins on its own once prepare has finished
            // loading the item.
            method(exoPlayer.getClass(), "setPlayWhenReady", 1).invoke(exoPlayer, true);
            return true;
        } catch (Exception ignored) {
            // Undoes the partial setup so that startFallback begins with an empty root and no
            // ExoPlayer is left holding resources.
            releaseExo();
            media3PlayerView = null;
            root.removeAllViews();
            return false;
        }
    }

    private void startFallback(FrameLayout root, String path) {
        fallback = new VideoView(this);
        fallbackController = new MediaController(this);
        fallbackController.setAnchorView(fallback);
        fallback.setMediaController(fallbackController);
        fallback.setVideoPath(path);
        // Each release of a touch toggles the controller: it hides when it is showing, and
        // otherwise it shows for 3000 ms.
        fallback.setOnTouchListener(new View.OnTouchListener(){@Override public boolean onTouch(View v,MotionEvent e){if(e.getAction()==MotionEvent.ACTION_UP){
        hideSystemBars();
        if(fallbackController!=null){
            if(fallbackController.isShowing()) fallbackController.hide();
            else fallbackController.show(3000);
        }
    }return true;}});root.addView(fallback, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        fallback.start();
    }

    private void toggleMedia3Controls(){
        if(media3PlayerView==null) return;
        try {
            Class<?> cls=media3PlayerView.getClass();
            Object visible=method(cls,"isControllerFullyVisible",0).invoke(media3PlayerView);
            // A result that is not a Boolean is treated as hidden, so the controller is shown.
            boolean isVisible=visible instanceof Boolean && (Boolean)visible;
            method(cls,isVisible?"hideController":"showController",0).invoke(media3PlayerView);
        } catch(Exception ignored){
            // If isControllerFullyVisible or the toggle call cannot be invoked, the code still
            // tries to show the controller.
            try{method(media3PlayerView.getClass(),"showController",0).invoke(media3PlayerView);}catch(Exception e){}
        }
    }

    /**
     * The immersive flags hide the status and navigation bars; onWindowFocusChanged applies them
     * again each time the window regains focus.
     */
    private void hideSystemBars(){getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_STABLE);}    @Override public void onWindowFocusChanged(boolean hasFocus){super.onWindowFocusChanged(hasFocus);if(hasFocus)hideSystemBars();}
    /**
     * Back closes the player as soon as the key goes down and consumes the event. Any other key
     * press re-hides the bars and then passes through normally.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event){if(event.getAction()==KeyEvent.ACTION_DOWN){if(event.getKeyCode()==KeyEvent.KEYCODE_BACK){finish();return true;}hideSystemBars();}return super.dispatchKeyEvent(event);}

    @Override protected void onDestroy() { releaseExo(); if (fallback != null) { try { fallback.stopPlayback(); } catch (Exception ignored) {} fallback = null; } fallbackController = null; media3PlayerView = null; super.onDestroy(); }
    private void releaseExo() { if (exoPlayer == null) return; try { method(exoPlayer.getClass(), "release", 0).invoke(exoPlayer); } catch (Exception ignored) {} exoPlayer = null; }
    /**
     * Returns the first public method, inherited ones included, that matches both name and arity.
     * When two overloads share an arity, whichever one getMethods lists first is used. If nothing
     * matches, it throws NoSuchMethodException.
     */
    private static Method method(Class<?> type, String name, int count) throws NoSuchMethodException { for (Method m : type.getMethods()) if (name.equals(m.getName()) && m.getParameterTypes().length == count) return m; throw new NoSuchMethodException(name); }
    private static void invokeOptional(Class<?> type, Object target, String name, Object value) { try { method(type, name, 1).invoke(target, value); } catch (Exception ignored) {} }
}
