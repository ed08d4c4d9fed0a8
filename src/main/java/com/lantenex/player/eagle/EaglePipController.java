/*
 * Moves a player screen into and out of picture-in-picture. It finds views by their resource-id
 * names and calls player methods by reflection. tryEnter records a State for each activity in a
 * weak map, hides the controls and the views beside the player, and moves the surface container
 * under android.R.id.content before asking for PiP. restore runs when entry fails or when
 * onModeChanged reports that PiP has ended; it puts the container back, reapplies the saved
 * visibilities and drops the State. resumeExistingPip closes a live PiP activity and relaunches it
 * with extras, which the consume methods read once and clear.
 */
package com.lantenex.player.eagle;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Rational;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Android phone only picture-in-picture controller through reflection.
 * An activity already in PiP can be reopened full screen, carrying over its playback position.
 */
public final class EaglePipController {
    private static final String EXTRA_PIP_POSITION = "eagle_pip_position";
    private static final String EXTRA_PIP_RESTORE = "eagle_pip_restore";
    /**
     * A WeakHashMap means an activity that has gone away does not stay reachable through this map.
     * Every access is synchronized on the map itself.
     */
    private static final Map<Activity, State> STATES = new WeakHashMap<Activity, State>();

    private EaglePipController(){}

    public static boolean resumeExistingPip(Activity caller){
        if(caller==null || Build.VERSION.SDK_INT<Build.VERSION_CODES.O) return false;
        Activity pip=null;
        synchronized(STATES){
            for(Activity a:STATES.keySet()){
                // The first matching entry wins, and WeakHashMap iteration order is unspecified,
                // so if several activities are in PiP, any one of them may be picked.
                if(a!=null && !a.isFinishing() && !a.isDestroyed() && a.isInPictureInPictureMode()){pip=a;break;}
            }
        }
        if(pip==null) return false;
        try{
            // The position is read before the PiP activity finishes, while its player view still
            // exists. A result of -1 means unknown, and then no position extra is added.
            long pos=currentPosition(pip);
            // Copying the PiP activity's own intent keeps its extras, so the relaunched screen
            // receives the same launch data plus the restore markers.
            Intent i=new Intent(pip.getIntent());
            i.setClass(caller, pip.getClass());
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra(EXTRA_PIP_RESTORE,true);
            if(pos>=0) i.putExtra(EXTRA_PIP_POSITION,pos);
            // Any exception along the way returns false, so the caller carries on as if no PiP
            // existed.
            pip.finish();
            caller.startActivity(i);
            caller.finish();
            return true;
        }catch(Throwable ignored){return false;}
    }

    /**
     * Reports a restore launch only once, because it clears both extras. Call
     * consumePipRestorePosition first if the position is needed, since it returns -1 after this
     * method has run.
     */
    public static boolean consumePipRestore(Activity activity){
        if(activity==null || activity.getIntent()==null || !activity.getIntent().getBooleanExtra(EXTRA_PIP_RESTORE,false)) return false;
        activity.getIntent().removeExtra(EXTRA_PIP_RESTORE);
        activity.getIntent().removeExtra(EXTRA_PIP_POSITION);
        return true;
    }

    public static long consumePipRestorePosition(Activity activity,long fallback){
        if(activity==null || activity.getIntent()==null || !activity.getIntent().getBooleanExtra(EXTRA_PIP_RESTORE,false)) return -1L;
        Intent intent=activity.getIntent();
        // Returns -1 when this is not a restore launch. Otherwise it returns the stored position,
        // or the fallback, clamped to at least 0; for example, no extra with a fallback of -5
        // gives 0. It clears only the position extra, so a later onActivityResumed still sees the
        // restore launch.
        long pos=intent.getLongExtra(EXTRA_PIP_POSITION,fallback);
        intent.removeExtra(EXTRA_PIP_POSITION);
        return Math.max(0L,pos);
    }

    public static void onActivityResumed(Activity activity){
        if(!consumePipRestore(activity)) return;
        // The first check for the prompt button runs 100 ms after resume.
        try{activity.getWindow().getDecorView().postDelayed(new ResumePromptCloser(activity),100L);}catch(Throwable ignored){}
    }

    private static final class ResumePromptCloser implements Runnable{
        private final WeakReference<Activity> activityRef;
        /**
         * There are 30 runs in all: the first at 100 ms, then up to 29 more spaced 200 ms apart.
         * The last one therefore runs about 5900 ms after resume.
         */
        private int attempts=30;
        ResumePromptCloser(Activity activity){activityRef=new WeakReference<Activity>(activity);}
        @Override public void run(){
            Activity activity=activityRef.get();
            // Holding the activity only weakly means a pending callback does not keep a finished
            // activity alive, and it stops once that activity is gone.
            if(activity==null || activity.isFinishing() || activity.isDestroyed()) return;
            try{
                View ok=find(activity,"btn_ok");
                // Clicks the visible button once and stops retrying.
                if(ok!=null && ok.getVisibility()==View.VISIBLE){ok.performClick();return;}
                if(--attempts>0) activity.getWindow().getDecorView().postDelayed(this,200L);
            }catch(Throwable ignored){}
        }
    }

    public static boolean tryEnter(Activity activity){
        if(activity==null || Build.VERSION.SDK_INT<Build.VERSION_CODES.O || !isMobile(activity) || activity.isFinishing() || activity.isDestroyed()) return false;
        if(!activity.getPackageManager().hasSystemFeature("android.software.picture_in_picture")) return false;
        // An activity that is already in PiP counts as success without being prepared again.
        if(activity.isInPictureInPictureMode()) return true;
        View pv=find(activity,"player_view");
        // hasPlayer returns true when getPlayer cannot be called, so only a view that reports a
        // null player blocks entry.
        if(pv==null || pv.getVisibility()!=View.VISIBLE || !hasPlayer(pv)) return false;
        try{
            State state;
            // Repeated calls for the same activity reuse its State; prepare returns early once
            // that State is marked as prepared.
            synchronized(STATES){state=STATES.get(activity); if(state==null){state=new State(); STATES.put(activity,state);}}
            prepare(activity,pv,state);
            android.app.PictureInPictureParams.Builder b=new android.app.PictureInPictureParams.Builder().setAspectRatio(new Rational(16,9));
            boolean ok=activity.enterPictureInPictureMode(b.build());
            // Whether the system refuses or an exception is thrown, restore undoes prepare and
            // removes the State.
            if(!ok) restore(activity);
            return ok;
        }catch(Throwable ignored){restore(activity);return false;}
    }

    public static void onModeChanged(Activity activity,boolean inPip){if(!inPip) restore(activity);}

    private static void prepare(Activity activity, View pv, State state){
        // prepared is set first so that a second call cannot record views that are already GONE.
        // Otherwise restore would later bring them back as GONE.
        if(state.prepared) return; state.prepared=true; setUseController(pv,false);
        rememberAndHide(state,find(activity,"ly_control"));
        View surface=find(activity,"ly_surface");
        if(surface instanceof ViewGroup){
            ViewGroup parent=(ViewGroup)surface;
            if(contains(parent,pv)){
                // Hides every direct child of ly_surface that neither is the player view nor
                // contains it, after saving each child's current visibility.
                for(int i=0;i<parent.getChildCount();i++){View c=parent.getChildAt(i); if(c!=pv && !contains(c,pv)) rememberAndHide(state,c);}
                if(surface.getParent() instanceof ViewGroup){
                    ViewGroup old=(ViewGroup)surface.getParent(); View content=activity.findViewById(android.R.id.content);
                    // The surface is moved only when its parent is not already the content view.
                    // Its parent, index and layout params are saved so restore can put it back.
                    if(content instanceof ViewGroup && old!=content){state.surface=surface;state.originalParent=old;state.originalIndex=old.indexOfChild(surface);state.originalParams=surface.getLayoutParams();old.removeView(surface);((ViewGroup)content).addView(surface,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));surface.bringToFront();}
                }
            }
        }
    }

    private static void restore(Activity activity){
        // Removing the State first means restore does its work at most once per prepare. A missing
        // or unprepared State makes it a no-op.
        State state; synchronized(STATES){state=STATES.remove(activity);} if(state==null || !state.prepared) return;
        try{
            if(state.surface!=null && state.originalParent!=null){
                if(state.surface.getParent() instanceof ViewGroup) ((ViewGroup)state.surface.getParent()).removeView(state.surface);
                // The saved index is clamped to the parent's current child count; for example,
                // index 5 with 3 children inserts at position 3.
                int index=Math.max(0,Math.min(state.originalIndex,state.originalParent.getChildCount()));
                state.originalParent.addView(state.surface,index,state.originalParams);
            }
            for(Visibility v:state.visibilities) if(v.view!=null) v.view.setVisibility(v.value);
            View pv=find(activity,"player_view"); if(pv!=null)setUseController(pv,true);
        }catch(Throwable ignored){}
    }

    private static boolean isMobile(Activity a){
        // A stored device_type overrides detection: "tv" or "amazon" gives false, and "mobile"
        // gives true. Any other value falls through to the system checks below.
        String mode=clean(a.getSharedPreferences("PREF",Context.MODE_PRIVATE).getString("device_type","")); if("tv".equalsIgnoreCase(mode)||"amazon".equalsIgnoreCase(mode)) return false; if("mobile".equalsIgnoreCase(mode)) return true;
        UiModeManager ui=(UiModeManager)a.getSystemService(Context.UI_MODE_SERVICE); PackageManager pm=a.getPackageManager();
        boolean tv=(ui!=null&&ui.getCurrentModeType()==Configuration.UI_MODE_TYPE_TELEVISION)||pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)||pm.hasSystemFeature("android.hardware.type.television");
        // Counts as mobile only when no TV signal is found and the device reports a touchscreen.
        return !tv && pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }
    private static boolean hasPlayer(View v){try{return v.getClass().getMethod("getPlayer").invoke(v)!=null;}catch(Throwable e){return true;}}
    private static long currentPosition(Activity activity){
        try{
            View pv=find(activity,"player_view"); if(pv==null) return -1L;
            Object player=pv.getClass().getMethod("getPlayer").invoke(pv); if(player==null) return -1L;
            Object value=player.getClass().getMethod("getCurrentPosition").invoke(player);
            // A missing player or method, or a result that is not a Number, yields -1.
            return value instanceof Number ? ((Number)value).longValue() : -1L;
        }catch(Throwable ignored){return -1L;}
    }
    private static void setUseController(View v,boolean value){try{v.getClass().getMethod("setUseController",boolean.class).invoke(v,value);}catch(Throwable ignored){}}
    private static void rememberAndHide(State s,View v){if(v==null) return;s.visibilities.add(new Visibility(v,v.getVisibility()));v.setVisibility(View.GONE);}
    /**
     * getIdentifier returns 0 for an unknown name, and then find returns null without calling
     * findViewById.
     */
    private static View find(Activity a,String name){int id=a.getResources().getIdentifier(name,"id",a.getPackageName());return id==0?null:a.findViewById(id);}
    /**
     * Depth-first search that counts p itself as containing p.
     */
    private static boolean contains(View p,View n){if(p==n)return true;if(!(p instanceof ViewGroup))return false;ViewGroup g=(ViewGroup)p;for(int i=0;i<g.getChildCount();i++)if(contains(g.getChildAt(i),n))return true;return false;}
    private static String clean(String v){return v==null?"":v.trim();}
    private static final class State{boolean prepared;View surface;ViewGroup originalParent;int originalIndex;ViewGroup.LayoutParams originalParams;final List<Visibility> visibilities=new ArrayList<Visibility>();}
    private static final class Visibility{final View view;final int value;Visibility(View v,int x){view=v;value=x;}}
}
