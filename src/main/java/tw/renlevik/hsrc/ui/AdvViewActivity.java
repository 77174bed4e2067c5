/*
 * Shows one ad from the local table and fetches the full record from the API when its body column
 * is still null. onCreate reads the adv_id and prev_page extras and renders whatever row is stored
 * via setAdvViewContent(). If isAdvViewLoadedBefore() is false, it starts mLoadAdvViewRunnable on
 * a worker thread, which writes the response with DbTableAdv.update and then renders again on the
 * UI thread. mFavOcl toggles the ad's id in the favorites string kept in Pref. The share button
 * carries its text in its view tag for mShareOcl, and a right swipe on the scroll view goes back.
 */
package tw.renlevik.hsrc.ui;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.asdfghjkl20203.android.utils.DevInfo;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;

import tw.renlevik.hsrc.AppCtx;
import tw.renlevik.hsrc.Pref;
import tw.renlevik.hsrc.R;
import tw.renlevik.hsrc.api.Api;
import tw.renlevik.hsrc.api.ResultAdvView;
import tw.renlevik.hsrc.api.db.DbTableAdv;

public class AdvViewActivity extends BaseActivity {
  private static final String TAG = AdvViewActivity.class.getSimpleName();
  /**
   * Formats the start and stop times, which are stored as millisecond counts and passed to format
   * as Long values; this shared static instance is only used from the UI thread.
   */
  private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.TAIWAN);

  /**
   * Set once in onCreate; the loader, both database reads and the favorite toggle all key on it.
   */
  private String mAdvId;
  private Tracker mTracker;

  // Favorites are kept as a string of space-terminated ADV ids
  private View.OnClickListener mFavOcl = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      ImageView ivFav = (ImageView) findViewById(R.id.iv_fav);
      TextView tvFav = (TextView) findViewById(R.id.tv_fav);
      // The default "" covers a missing preference, which then reads as an empty favorites list.
      String fav = Pref.getFav("");
      Log.d(TAG, "Origin fav: " + fav);
      // Membership and removal match the whole id between spaces. Example: "12 34 " toggled with
      // 34 becomes "12 ", and "134 " holds no 34.
      if ((" " + fav).contains(" " + mAdvId + " ")) {
        // The leading space added for matching is removed again by substring(1); removing the only
        // id turns " 34 " into " " and then into "", an empty list.
        fav = (" " + fav).replace(" " + mAdvId + " ", " ").substring(1);
        Pref.setFav(fav);
        ivFav.setImageResource(R.drawable.adv_view__not_fav);
        tvFav.setText("加入收藏");
      } else {
        // Appending keeps each id followed by a space, so "12 " with 56 becomes "12 56 ", which
        // the matching above relies on.
        fav = fav + mAdvId + " ";
        Pref.setFav(fav);
        ivFav.setImageResource(R.drawable.adv_view__is_fav);
        tvFav.setText("移除收藏");
      }
      Log.d(TAG, "New fav: " + fav);
    }
  };

  /**
   * Runs on the worker thread started in onCreate, only when the stored row has no body.
   */
  private Runnable mLoadAdvViewRunnable = new Runnable() {
    @Override
    public void run() {

      // Fetch the ADV from the API
      // Update DB
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          findViewById(R.id.pb).setVisibility(View.VISIBLE);
        }
      });

      ResultAdvView r;
      try {
        r = Api.advView(mAdvId, Pref.getSession());
      } catch (IOException | JSONException e) {
        e.printStackTrace();
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            Toast.makeText(AdvViewActivity.this, "無法上網或連線品質不佳", Toast.LENGTH_LONG).show();
          }
        });
        // On network or parse failure the activity closes after posting the toast, and the return
        // keeps r from being read.
        finish();
        return;
      }

      if (r.status.equals("SUCCESS")) {
        // The row is updated on the worker thread before the re-render is posted, so
        // setAdvViewContent reads the new body and fields.
        DbTableAdv.update(r.adv);
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            findViewById(R.id.pb).setVisibility(View.GONE);
            setAdvViewContent();
          }
        });
      } else {
        // Any status other than "SUCCESS" is logged with its debug text, and the activity closes.
        Log.e(TAG, "(" + r.status + ", " + r.debug + ")");
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            Toast.makeText(AdvViewActivity.this, "連線有問題", Toast.LENGTH_LONG).show();
          }
        });
        finish();
      }
    }
  };

  /**
   * Attached to the scroll view in onCreate; only a right swipe does something, going back, while
   * the other directions just log.
   */
  private final OnSwipeTouchListener mOnSwipeTouchListener = new OnSwipeTouchListener() {
    @Override
    public void onSwipeRight() {
      Log.i(TAG, "Swiped right!");
      onBackPressed();
    }

    @Override
    public void onSwipeLeft() {
      Log.i(TAG, "Swiped left!");
    }

    @Override
    public void onSwipeTop() {
      Log.i(TAG, "Swiped top!");
    }

    @Override
    public void onSwipeBottom() {
      Log.i(TAG, "Swiped bottom!");
    }
  };

  private View.OnClickListener mShareOcl = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Intent i = new Intent(android.content.Intent.ACTION_SEND);
      i.setType("text/plain");
      // The tag holds the share text that setAdvViewContent builds from the subject and url.
      i.putExtra(android.content.Intent.EXTRA_TEXT, (String) v.getTag());
      i.putExtra(android.content.Intent.EXTRA_SUBJECT, "嗨，我想與你分享一則活動訊息");
      startActivity(Intent.createChooser(i, "站外分享"));
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // BaseActivity may have finished this activity already, so the layout, extras and loading are
    // skipped.
    if (isFinishing())
      return;

    setContentView(R.layout.adv_view__activity);
    findViewById(R.id.sv).setOnTouchListener(mOnSwipeTouchListener);

    mAdvId = getIntent().getStringExtra("adv_id");
    String prevPage = getIntent().getStringExtra("prev_page");

    assert mAdvId != null && prevPage != null;

    AppCtx application = (AppCtx) getApplication();
    mTracker = application.getDefaultTracker();

    ((TextView)findViewById(R.id.tv_back)).setText(prevPage);

    findViewById(R.id.tv_back_front).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });

    // Renders the stored row first, so known fields appear before the load finishes; if there is
    // no row yet, nothing is set.
    setAdvViewContent();

    // Only a stored non-null body counts as loaded, so a row known only from a list still triggers
    // a fetch.
    if (isAdvViewLoadedBefore()) {
      Log.i(TAG, "AdvView already loaded");
    } else {
      Log.i(TAG, "AdvView not loaded");
      new Thread(mLoadAdvViewRunnable).start();
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    mTracker.setScreenName(TAG);
    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
  }

  /**
   * Returns false when no row exists or its body is null; the cursor is closed on both paths.
   */
  private boolean isAdvViewLoadedBefore() {
    boolean ret = false;
    Cursor c = DbTableAdv.read(mAdvId);
    if (c.moveToFirst()) {
      String body = c.getString(c.getColumnIndex("body"));
      ret = body != null;
    }
    c.close();
    return ret;
  }

  private void setAdvViewContent() {
    Cursor c = DbTableAdv.read(mAdvId);
    if (c.moveToFirst()) {
      String text;

      {
        text = c.getString(c.getColumnIndex("label"));
        ImageView label = (ImageView) findViewById(R.id.adv_list_item_label);
        // A non-empty label shows the icon DevInfo.labelIconFrom picks for it; an empty label
        // hides the view.
        if (text.length() > 0) {
          label.setImageResource(DevInfo.labelIconFrom(text));
          label.setVisibility(View.VISIBLE);
        } else {
          label.setVisibility(View.GONE);
        }
      }

      {
        String categoryPath = c.getString(c.getColumnIndex("category_path"));
        if (categoryPath != null)
          ((TextView) findViewById(R.id.tv_cate)).setText(categoryPath.replace("&raquo;", ">"));
        else
          ((TextView) findViewById(R.id.tv_cate)).setText("");
      }

      ((TextView) findViewById(R.id.tv_area)).setText(c.getString(c.getColumnIndex("area")));

      String subject = c.getString(c.getColumnIndex("subject"));
      ((TextView) findViewById(R.id.tv_subject)).setText(subject);

      {
        final ImageView adImg = (ImageView) findViewById(R.id.iv_img);
        String imgUrl = c.getString(c.getColumnIndex("img_url"));
        // A null or empty URL leaves the image view as the layout defines it.
        if (imgUrl != null && !imgUrl.isEmpty()) {
          ImageLoader.getInstance().displayImage(imgUrl, adImg, AppCtx.DISPLAY_IMG_OPTS, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imgUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imgUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imgUri, View view, Bitmap img) {
              Log.d(TAG, "Image loaded: " + img.getWidth() + " x " + img.getHeight());
              // The bitmap size goes through dipToPix and is then capped at the screen width. For
              // example, 800 x 600 on a 720-wide screen gives scale 0.9, so 720 x 540, with h
              // truncated to an int by the compound assignment.
              int w = (int)DevInfo.dipToPix(img.getWidth());
              int h = (int)DevInfo.dipToPix(img.getHeight());
              // Shrink to fit the screen width, keeping the aspect ratio
              Display display = getWindowManager().getDefaultDisplay();
              int screenWid = display.getWidth();
              if (w > screenWid) {
                float scale = (float)screenWid / w;
                w = screenWid;
                h *= scale;
              }
              Log.d(TAG, "Scaled to " + w + " x " + h);
              ((ImageView) view).setImageBitmap(Bitmap.createScaledBitmap(img, w, h, false));
            }

            @Override
            public void onLoadingCancelled(String imgUri, View view) {
            }
          });
        } else {
          Log.i(TAG, "No image for this ADV");
        }
      }

      {
        String body = c.getString(c.getColumnIndex("body"));
        // The body is null until the full record is fetched, so it shows as empty instead.
        if (body == null)
          body = "";
        ((TextView) findViewById(R.id.tv_body)).setText(body);
      }

      {
        {
          ImageView ivFav = (ImageView) findViewById(R.id.iv_fav);
          TextView tvFav = (TextView) findViewById(R.id.tv_fav);
          String fav = Pref.getFav("");
          // Uses the same whole-id matching between spaces as mFavOcl, so the initial icon and
          // text agree with what the toggle will do.
          if ((" " + fav).contains(" " + mAdvId + " ")) {
            ivFav.setImageResource(R.drawable.adv_view__is_fav);
            tvFav.setText("移除收藏");
          } else {
            ivFav.setImageResource(R.drawable.adv_view__not_fav);
            tvFav.setText("加入收藏");
          }
        }
        // Attached on each render; setting the listener again replaces the previous one.
        findViewById(R.id.tv_fav_front).setOnClickListener(mFavOcl);
      }

      {
        String url = c.getString(c.getColumnIndex("url"));
        String shareTxt = "";
        shareTxt += subject + "…";
        // Every "/adv/l/" in the url becomes "/adv/", so ".../adv/l/12" is shared as ".../adv/12";
        // a null url drops the line.
        shareTxt += (url == null ? "" : ("\n請至「說嗨」讀取更多內容: " + url.replace("/adv/l/", "/adv/")));
        shareTxt += ("\n\n下載「高鐵搶優惠」App: http://www.app-site.example/ss/d/hsrc");

        // The text rides on the view tag because mShareOcl is a shared field listener that reads
        // it back from the clicked view.
        findViewById(R.id.tv_share_front).setTag(shareTxt);
        findViewById(R.id.tv_share_front).setOnClickListener(mShareOcl);
      }

      ((TextView) findViewById(R.id.tv_adv_id)).setText(c.getString(c.getColumnIndex("_id")));

      {
        String url = c.getString(c.getColumnIndex("url"));
        // A null url, address part or phone leaves that text view unchanged, so a re-render never
        // clears what is shown.
        if (url != null)
          ((TextView) findViewById(R.id.tv_url)).setText(url);
      }

      {
        String areaPath = c.getString(c.getColumnIndex("area_path"));
        String address = c.getString(c.getColumnIndex("address"));
        // Both parts are needed, and they are joined with no separator.
        if (areaPath != null && address != null)
          ((TextView) findViewById(R.id.tv_address)).setText(areaPath + address);
      }

      {
        String phone = c.getString(c.getColumnIndex("phone"));
        if (phone != null)
          ((TextView) findViewById(R.id.tv_phone)).setText(phone);
      }

      {
        String startTime = c.getString(c.getColumnIndex("start_time"));
        // Empty or null times are skipped; any other value goes through Long.parseLong, so a
        // non-numeric string throws NumberFormatException.
        if (startTime != null && startTime.length() > 0)
          ((TextView) findViewById(R.id.tv_start_time)).setText(SDF.format(Long.parseLong(startTime)));
      }

      {
        String stopTime = c.getString(c.getColumnIndex("stop_time"));
        if (stopTime != null && stopTime.length() > 0)
          ((TextView) findViewById(R.id.tv_stop_time)).setText(SDF.format(Long.parseLong(stopTime)));
      }
    }
    // Closed whether or not a row was found.
    c.close();
  }
}
