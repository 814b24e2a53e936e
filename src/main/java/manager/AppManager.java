/*
 * Tracks activities through lifecycle callbacks registered on the Application: each is added when
 * created and dropped when destroyed. Only activities created after the constructor runs are
 * tracked, so it has to be built before the first screen opens. Lifecycle callbacks arrive on the
 * main thread.
 */
package manager;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the open activities, from creation to destruction, so they can all be finished at once.
 */
public class AppManager {
    /**
     * Holds each activity between its onCreate and onDestroy, in creation order.
     */
    private final List<Activity> activities = new ArrayList<>();

    public AppManager(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activities.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
            }
        });
    }

    /**
     * Finishes every open activity.
     */
    public void finishAllActivity() {
        // Loops over a copy so that a removal from onActivityDestroyed cannot disturb the
        // iteration, and skips activities that are already finishing.
        for (Activity activity : new ArrayList<>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
