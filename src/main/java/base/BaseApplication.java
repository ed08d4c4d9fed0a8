/*
 * Base of the host's Application class; LTVApp extends it and calls its onCreate.
 */
package base;

import android.app.Application;

public class BaseApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
