/*
 * Base for the app's activities: enables window content transitions on API 21 and later, redirects
 * to MainActivity while isInitialized is false, and records the class of the activity resumed
 * last. Subclasses call super.onCreate first and then check isFinishing(), because this class may
 * already have finished them.
 */
package tw.renlevik.hsrc.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.transition.AutoTransition;
import android.view.Window;

public class BaseActivity extends AppCompatActivity {
  public static boolean isInitialized = false;
  static Class sMostRecentlyActivity;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    // The window feature must be requested before super.onCreate sets up the content.
    if(Build.VERSION.SDK_INT >= 21) {
      getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
    }

    super.onCreate(savedInstanceState);

    // Start over from MainActivity while the app is not initialized yet
    if (!isInitialized) {
      startActivity(new Intent(this, MainActivity.class));
      // onCreate keeps running after finish(), which is why subclasses check isFinishing()
      // themselves.
      finish();
    }

    if(Build.VERSION.SDK_INT >= 21) {
      getWindow().setAllowEnterTransitionOverlap(true);
      getWindow().setAllowReturnTransitionOverlap(true);

      getWindow().setEnterTransition(new AutoTransition());
      getWindow().setExitTransition(new AutoTransition());
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Static, so it holds the class of whichever activity was resumed last across all activities.
    sMostRecentlyActivity = this.getClass();
  }
}
