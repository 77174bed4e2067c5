/*
 * Searches the remote API for the keywords passed in the launching intent and lists the matching
 * ads from the local table. onCreate stores the keywords, shows them as the title and calls
 * search(). search() runs the request on a worker thread and posts each view change back through
 * runOnUiThread: the progress bar, an error toast, a no-results dialog, or showResult().
 * showResult() binds a cursor over the returned ids to the list, and tapping a row opens
 * AdvViewActivity for that ad. The cursor belongs to the adapter until onDestroy releases it.
 */
package tw.renlevik.hsrc.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

import tw.renlevik.hsrc.AppCtx;
import tw.renlevik.hsrc.Pref;
import tw.renlevik.hsrc.R;
import tw.renlevik.hsrc.api.Api;
import tw.renlevik.hsrc.api.ResultSearch;
import tw.renlevik.hsrc.api.db.DbTableAdv;

public class AdvSearchActivity extends BaseActivity {
  private static final String TAG = AdvSearchActivity.class.getSimpleName();
  private Tracker mTracker;

  /**
   * Set from the "keywords" extra in onCreate before search() starts, so the worker thread and the
   * row click listener both read it; it also builds the back label for the next page.
   */
  private String mKeywords;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // BaseActivity.onCreate may already have called finish() while the app is not initialized;
    // returning here skips the layout and the search request.
    if (isFinishing())
      return;

    setContentView(R.layout.adv_search__activity);

    AppCtx application = (AppCtx) getApplication();
    // Kept so onResume can report a screen view on every return to the foreground, not only at
    // creation.
    mTracker = application.getDefaultTracker();

    mKeywords = getIntent().getStringExtra("keywords");

    findViewById(R.id.tv_back_front).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });

    ((TextView)findViewById(R.id.tv_title)).setText(mKeywords);

    // The request starts on every creation, so a recreated activity searches again.
    search();
  }

  @Override
  public void onResume() {
    super.onResume();

    mTracker.setScreenName("搜尋");
    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
  }

  @Override
  protected void onDestroy() {
    // Closes the results' cursor, which the list's adapter holds until now.
    ListView lv = (ListView) findViewById(R.id.lv_adv_list);
    // Both checks are needed because there may be no adapter, for example if the search failed,
    // found nothing, or the activity is destroyed before showResult ran.
    if (lv != null && lv.getAdapter() != null) ((AdvListAdapter) lv.getAdapter()).changeCursor(null);
    super.onDestroy();
  }

  private void search() {
    // Api.search does network I/O, which Android does not allow on the main thread; views are
    // touched only inside runOnUiThread blocks.
    new Thread() {
      @Override
      public void run() {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            findViewById(R.id.pb).setVisibility(View.VISIBLE);
            // The back row stays hidden while the request is pending and comes back once a result
            // arrives.
            findViewById(R.id.rl_back).setVisibility(View.INVISIBLE);
          }
        });

        ResultSearch r;
        try {
          r = Api.search(Pref.getSession(), mKeywords, "0240663000");
        } catch (IOException | JSONException e) {
          e.printStackTrace();
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              Toast.makeText(AdvSearchActivity.this, "無法上網或連線品質不佳", Toast.LENGTH_LONG).show();
            }
          });
          // The return stops the thread from reading r, which is unassigned on this path; the
          // toast is posted to the UI thread before the activity closes.
          finish();
          return;
        }

        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // Views are restored before the result is checked, so both the empty and the non-empty
            // paths show the back row again.
            findViewById(R.id.pb).setVisibility(View.INVISIBLE);
            findViewById(R.id.rl_back).setVisibility(View.VISIBLE);
          }
        });

        // With no ids, the activity stays open behind the dialog and closes only when the user
        // confirms it.
        if (r.advIdList.size() == 0) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              new AlertDialog.Builder(AdvSearchActivity.this)
                  .setMessage("查無相關資訊")
                  .setNegativeButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                      dialogInterface.dismiss();
                      finish();
                    }
                  })
                  .show();
            }
          });
        } else {
          showResult(r.advIdList);
        }
      }
    }.start();
  }

  private void showResult(final ArrayList<String> advIds) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The cursor comes from the local table for the returned ids, and only its "time" column
        // is bound, to tv_time.
        AdvListAdapter adapter = new AdvListAdapter(
            AdvSearchActivity.this,
            -1,
            DbTableAdv.read(advIds),
            new String[]{"time"},
            new int[]{R.id.tv_time});

        ListView lv = (ListView) findViewById(R.id.lv_adv_list);
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
            Log.d(TAG, "Item clicked: " + v.getTag());
            Intent i = new Intent(AdvSearchActivity.this, AdvViewActivity.class);
            // The row view's tag is cast to String and sent as the ad id; AdvViewActivity shows
            // prev_page as its back label.
            i.putExtra("adv_id", (String) v.getTag());
            i.putExtra("prev_page", "搜尋：" + mKeywords);
            AppCtx.startActivity(AdvSearchActivity.this, i);
          }
        });
      }
    });
  }
}
