/*
 * Keeps a weak reference to the activity most recently created, started or resumed, so other code
 * can reach the current foreground activity without keeping it alive. register must be called once
 * with the application before getTopActivity can return anything. Until then, after the tracked
 * activity is destroyed, or after it is garbage collected, getTopActivity returns null.
 */
package app.device;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

import com.pf.common.utility.Logger;

public class ActivityTracker {

    /**
     * Null until the first create, start or resume event after register; a weak reference lets a
     * finished activity be collected even while it is still tracked.
     */
    private static WeakReference<Activity> topActivity;

    public static Activity getTopActivity() {
        return topActivity != null ? topActivity.get() : null;
    }

    public static void register(Application application) {

        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                updateTop(activity);

                Logger.d("ActivitiesManager", "[onActivityCreated] top: " + getTopActivity() + " | Action:" + activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {

                // Clears only when the destroyed activity is still the tracked one; destroying an
                // older activity after a newer one resumed must not drop the newer one.
                if (topActivity.get() == activity) {
                    topActivity.clear();
                }

                Logger.d("ActivitiesManager", "[onActivityDestroyed] top: " + getTopActivity() + " | Action:" + activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {

                updateTop(activity);

                Logger.d("ActivitiesManager", "[onActivityResumed] top: " + getTopActivity() + " | Action:" + activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {

                updateTop(activity);

                Logger.d("ActivitiesManager", "[onActivityStarted] top: " + getTopActivity() + " | Action:" + activity);
            }

            // Pause, stop and save-state events leave the tracked activity unchanged, so after a
            // pause it still points at the paused activity until another one starts or resumes.
            @Override
            public void onActivityPaused(Activity activity) {

                Logger.d("ActivitiesManager", "[onActivityPaused] top: " + getTopActivity() + " | Action:" + activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle savedInstanceState) {

                Logger.d("ActivitiesManager", "[onActivitySaveInstanceState] top: " + getTopActivity() + " | Action:" + activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {

                Logger.d("ActivitiesManager", "[onActivityStopped] top: " + getTopActivity() + " | Action:" + activity);
            }

            private void updateTop(Activity activity) {
                
                // Create, start and resume for the same activity reuse one reference; a cleared or
                // collected reference returns null from get, which differs from the activity, so a
                // fresh reference is made.
                if(topActivity == null || topActivity.get() != activity) {
                    
                    topActivity = new WeakReference<>(activity);
                }
            }
        });
    }
}
