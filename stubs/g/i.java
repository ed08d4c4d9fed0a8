/*
 * Stand-in for the host's base activity: the lifecycle owner of its screens, holding the concrete
 * activity-result registry (launches go to startActivityForResult, results come back through
 * onActivityResult) and driving the lifecycle from its own callbacks.
 */
package g;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.r_2;
import androidx.lifecycle.t_2;

import activity.ActivityResultRegistry;
import contract.ActivityResultContract;

public class i extends Activity implements r_2 {
    /**
     * This stub feeds its lifecycle only create, start, stop and destroy events, so observers
     * never see RESUMED, unlike AndroidX activities, which also send ON_RESUME and ON_PAUSE.
     */
    private final t_2 lifecycle = new t_2(this);
    public final ActivityResultRegistry activityResultRegistry = new ActivityResultRegistry() {
        @Override
        public void onLaunch(int requestCode, ActivityResultContract contract, Intent input) {
            startActivityForResult(input, requestCode);
        }
    };

    @Override
    public t_2 getLifecycle() {
        return lifecycle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityResultRegistry.onRestoreInstanceState(savedInstanceState);
        lifecycle.handle(Lifecycle.Event.ON_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.handle(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onStop() {
        lifecycle.handle(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycle.handle(Lifecycle.Event.ON_DESTROY);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        activityResultRegistry.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!activityResultRegistry.dispatchResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
