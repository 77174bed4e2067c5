/*
 * Supplies the four pages of the main ViewPager, inflating each one on demand and attaching
 * listeners that open other screens through AppCtx.startActivity or outside content through
 * ACTION_VIEW intents. instantiateItem creates each page view and adds it to the container, and
 * that view then serves as the pager's key object in isViewFromObject and destroyItem. The
 * listeners share the adapter's Activity and Tracker, and several of them record click events
 * whose category is a page title. Building the home page releases mLatchInit, and building the
 * favourites page keeps its view in mFavView.
 */
package tw.renlevik.hsrc.ui.slidingtabs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.asdfghjkl20203.android.utils.LockableScrollView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import tw.renlevik.hsrc.AppCtx;
import tw.renlevik.hsrc.Pref;
import tw.renlevik.hsrc.R;
import tw.renlevik.hsrc.api.db.DbTableAdv;
import tw.renlevik.hsrc.ui.AdvListActivity;
import tw.renlevik.hsrc.ui.AdvListAdapter;
import tw.renlevik.hsrc.ui.AdvSearchActivity;
import tw.renlevik.hsrc.ui.AdvViewActivity;
import tw.renlevik.hsrc.ui.ExpandableHeightGridView;
import tw.renlevik.hsrc.ui.ThsrTimeTableActivity;
import tw.renlevik.hsrc.ui.WebPageActivity;

/**
 * Builds the main pager's pages. Each position is inflated from pagerResID and wired by a fixed
 * setup: 0 is the home page, 1 souvenirs, 2 favourites and 3 about. pagerResID must have an entry
 * for each title. getCount follows pagerTitle, so a fifth title would make instantiateItem throw.
 */
public class PagerAdapterEx extends PagerAdapter {
    /**
     * Host activity, used to inflate pages, read resources and launch every intent started from
     * the pages.
     */
    Activity mActivity;
    /**
     * Analytics tracker that receives the click events sent from the home, souvenir and about
     * pages.
     */
    Tracker mTracker;

    /**
     * Keeps the arrays as given. Position n uses pagerTitle[n] as its tab title and pagerResID[n]
     * as its layout, so both arrays must follow the same page order.
     */
    public PagerAdapterEx(Activity act, Tracker t, String[] pagerTitle,
            int[] pagerResID) {
        mActivity = act;
        mTracker = t;
        mPagerTitle = pagerTitle;
        mPagerResID = pagerResID;
    }

    @Override
    public int getCount() {
        return mPagerTitle.length;
    }

    /**
     * instantiateItem returns the inflated page view itself as the key, so a page matches only its
     * own view.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return object == view;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mPagerTitle[position];
    }

    /**
     * Inflates with attachToRoot false so the view can be configured first and then added once by
     * addView below. Pages are rebuilt from scratch whenever the pager recreates them, so
     * listeners and list contents are set again on every call.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = mActivity.getLayoutInflater().inflate(mPagerResID[position],
                container, false);

        switch (position) {
        case 0:
            InitHome(v);
            break;

        case 1:
            InitSouvenir(v);
            break;

        case 2:
            InitFavAdv(v);
            break;

        case 3:
            InitAbout(v);
            break;

        default:
            throw new RuntimeException("Invalid pager: " + position);
        }

        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is whatever instantiateItem returned, which is always the page View, so it
        // can be removed directly.
        container.removeView((View) object);
    }

    public View mFavView;

    public ImageView mImgView;
    public TextView mSubjectView;
    public ProgressBar mProgressBar;

    /**
     * Starts at one and is released when the home page is built. Later rebuilds call countDown
     * again, but the count stays at zero, so waiters are freed once and are never blocked again.
     */
    public CountDownLatch mLatchInit = new CountDownLatch(1);

    String[] mPagerTitle;
    int[] mPagerResID;

    /**
     * Both the home and souvenir layouts must contain iv_souvenir_banner, or setOnClickListener
     * fails with a NullPointerException. A tap opens the souvenir URL from string resources in
     * whatever app handles ACTION_VIEW for it.
     */
    void buildBannerListener(View v) {
        ImageView ivSouvenir = (ImageView) v
                .findViewById(R.id.iv_souvenir_banner);
        ivSouvenir.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(mActivity.getString(R.string.sayhi_souvenir_url)));
                mActivity.startActivity(intent);
            }
        });
    }

    void InitHome(View v) {
        buildBannerListener(v);

        // The latch is released before the listeners below are attached, so a thread awaiting it
        // may go on while this page is still being set up.
        mLatchInit.countDown();

        final EditText etSearch = (EditText) v.findViewById(R.id.et_search);
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                boolean handled = false;

                // Only the keyboard's search action is consumed; for other actions the method
                // returns false, so default editor handling still runs. The text is read before
                // the field is cleared, so the search screen gets the keywords and the field is
                // empty when the user returns.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Intent i = new Intent(mActivity, AdvSearchActivity.class);
                    i.putExtra("keywords", etSearch.getEditableText()
                            .toString());
                    AppCtx.startActivity(mActivity, i);
                    etSearch.setText("");
                    handled = true;
                }
                return handled;
            }
        });

        v.findViewById(R.id.tv_0_front).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent i = new Intent(mActivity,
                                ThsrTimeTableActivity.class);
                        i.putExtra("title", "時刻表及訂票");
                        AppCtx.startActivity(mActivity, i);
                    }
                });

        v.findViewById(R.id.tv_1_front).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent i = new Intent(mActivity, AdvListActivity.class);
                        ArrayList<String> cate = new ArrayList<String>();

                        // Category filters travel as a list of strings ending in %. This tile
                        // sends the single entry 01%.
                        cate.add("01%");
                        i.putExtra("cate", cate);
                        i.putExtra("title", "最新消息");
                        AppCtx.startActivity(mActivity, i);
                    }
                });

        v.findViewById(R.id.tv_2_front).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent i = new Intent(mActivity, AdvListActivity.class);
                        ArrayList<String> cate = new ArrayList<String>();

                        cate.add("02%");
                        i.putExtra("cate", cate);
                        i.putExtra("title", "高鐵優惠");
                        // Only this tile sets show_desc, so AdvListActivity receives it as true
                        // here and finds it absent for the other tiles.
                        i.putExtra("show_desc", true);
                        AppCtx.startActivity(mActivity, i);
                    }
                });

        v.findViewById(R.id.tv_3_front).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent i = new Intent(mActivity, AdvListActivity.class);
                        ArrayList<String> cate = new ArrayList<String>();
                        ArrayList<String> cateX = new ArrayList<String>();

                        // Sends the broad 09% entry in cate and, in cate_x, the two narrower
                        // entries that the tv_4 and tv_5 tiles send on their own as cate. Only
                        // this tile sets thsr_vocation.
                        cate.add("09%");
                        cateX.add("0909%");
                        cateX.add("0910%");
                        i.putExtra("cate", cate);
                        i.putExtra("cate_x", cateX);
                        i.putExtra("title", "高鐵假期");
                        i.putExtra("thsr_vocation", true);
                        AppCtx.startActivity(mActivity, i);
                    }
                });

        v.findViewById(R.id.tv_4_front).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent i = new Intent(mActivity, AdvListActivity.class);
                        ArrayList<String> cate = new ArrayList<String>();

                        cate.add("0909%");
                        i.putExtra("cate", cate);
                        i.putExtra("title", "飯店聯票");
                        AppCtx.startActivity(mActivity, i);
                    }
                });

        v.findViewById(R.id.tv_5_front).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent i = new Intent(mActivity, AdvListActivity.class);
                        ArrayList<String> cate = new ArrayList<String>();

                        cate.add("0910%");
                        i.putExtra("cate", cate);
                        i.putExtra("title", "交通聯票");
                        AppCtx.startActivity(mActivity, i);
                    }
                });

        v.findViewById(R.id.tv_sayhi_app_front).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // The event category is the first page title, which marks the click as
                        // coming from the home page; the about page sends the same action under
                        // mPagerTitle[3].
                        mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(mPagerTitle[0])
                            .setAction("Download SayHi")
                            .build());

                        Intent i = new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=tw.renlevik.myMessenger"));
                        AppCtx.startActivity(mActivity, i);
                    }
                });
    }

    void InitFavAdv(View v) {
        // Stored before the empty check, so the view is kept whether or not any favourites exist.
        mFavView = v;

        // Favourites are a single preference string of IDs separated by spaces. A blank or
        // whitespace-only value shows tv_no_fav and leaves the list without an adapter. Otherwise
        // a value such as "A1 B2" is split into A1 and B2, which are passed to DbTableAdv.read.
        if (Pref.getFav("").trim().isEmpty()) {
            v.findViewById(R.id.tv_no_fav).setVisibility(View.VISIBLE);
        } else {
            v.findViewById(R.id.tv_no_fav).setVisibility(View.GONE);

            // Only the time field is bound through the from/to arrays, and it is mapped to
            // tv_time.
            AdvListAdapter adapter = new AdvListAdapter(mActivity,
                    -1,
                    DbTableAdv.read(Pref.getFav("").split(" ")), new String[] {
                            "time",
                    }, new int[] {
                            R.id.tv_time,
                    });

            ListView lv = (ListView) v.findViewById(R.id.lv);
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // The tapped row's tag must hold the adv ID as a String, or the cast throws
                // ClassCastException. prev_page passes this page's label to the detail screen.
                public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                    Intent i = new Intent(mActivity, AdvViewActivity.class);
                    i.putExtra("adv_id", (String) v.getTag());
                    i.putExtra("prev_page", "收藏");
                    AppCtx.startActivity(mActivity, i);
                }
            });
        }
    }

    void InitSouvenir(View v) {

        ((TextView) v.findViewById(R.id.tv_title)).setText("購買高鐵紀念商品");

        LockableScrollView sv = (LockableScrollView) v.findViewById(R.id.sv);
        sv.setScrollingEnabled(false);

        buildBannerListener(v);

        ExpandableHeightGridView gridView = (ExpandableHeightGridView) v.findViewById(R.id.gv_souvenir);
        gridView.setExpanded(true);

        // The three arrays are read in parallel by index, so price and url need at least as many
        // entries as name, or the loop below throws.
        final String[] name = mActivity.getResources().getStringArray(R.array.souvenir_name);
        final String[] price = mActivity.getResources().getStringArray(R.array.souvenir_price);
        final String[] url = mActivity.getResources().getStringArray(R.array.souvenir_url);

        ArrayList<HashMap<String, Object>> array = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i < name.length; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("name", name[i]);
            map.put("price", price[i]);
            map.put("url", url[i]);
            // Drawables are looked up by name from the 1-based position. Index 0 gives souvenir01
            // and index 9 gives souvenir010. getIdentifier returns 0 when no drawable has that
            // name.
            map.put("img", mActivity.getResources().getIdentifier("souvenir0" + (i + 1), "drawable", mActivity.getPackageName()));

            array.add(map);
        }

        // Keys map in order onto the three item views: the drawable ID in img goes to iv_souvenir,
        // name goes to tv_name and price goes to tv_price. url stays in the map but is never bound
        // to a view.
        String[] from = new String[] { "img", "name", "price", };
        SimpleAdapter adapter = new SimpleAdapter(mActivity,
                array,
                R.layout.souvenir_grid_item,
                from,
                new int[] { R.id.iv_souvenir, R.id.tv_name, R.id.tv_price });
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i,
                    long l) {

                // The event category is the host activity's "name" intent extra and the action is
                // the tapped item's name. The same index i then selects the URL that ACTION_VIEW
                // opens.
                mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(mActivity.getIntent().getStringExtra("name"))
                    .setAction(name[i])
                    .build());

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url[i]));
                AppCtx.startActivity(mActivity, intent);
            }
        });
    }

    void InitAbout(View v) {
        /* title */
        ((TextView) v.findViewById(R.id.tv_title)).setText("關於");

        /* app version */
        try {
            // Looks up this app's own package. If that throws NameNotFoundException, the trace is
            // printed and tv_ver keeps its text from the layout.
            PackageInfo pi = mActivity.getPackageManager()
                    .getPackageInfo(mActivity.getPackageName(), 0);
            String ver = pi.versionName;
            ((TextView) v.findViewById(R.id.tv_ver)).setText("版本 " + ver);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        /* download high speed rail client */
        v.findViewById(R.id.tv_download_hsrc_front)
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent i = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=tw.renlevik.hsrc"));
                        AppCtx.startActivity(mActivity, i);
                    }
                });

        /* service term */
        v.findViewById(R.id.tv_service_term_front).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent i = new Intent(mActivity, WebPageActivity.class);
                        i.putExtra("title", "服務條款");
                        i.putExtra("url", "http://www.app-vendor.example/ss/terms");
                        AppCtx.startActivity(mActivity, i);
                    }
                });

        /* privacy term */
        v.findViewById(R.id.tv_privacy_term_front).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent i = new Intent(mActivity, WebPageActivity.class);
                        i.putExtra("title", "隱私權條款");
                        i.putExtra("url", "http://www.app-vendor.example/ss/privacy");
                        AppCtx.startActivity(mActivity, i);
                    }
                });

        /* ========== others ========== */

        /* SayHi */
        v.findViewById(R.id.tv_sayhi_app_front).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // This link and each one after it logs an event under the about page's
                        // title with an action naming the target app, then opens that app's store
                        // page.
                        mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(mPagerTitle[3])
                            .setAction("Download SayHi")
                            .build());

                        Intent i = new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=tw.renlevik.myMessenger"));
                        AppCtx.startActivity(mActivity, i);
                    }
                });

        /* ETag */
        v.findViewById(R.id.tv_hsrc_app_front).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(mPagerTitle[3])
                            .setAction("Download ETag")
                            .build());

                        Intent i = new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=tw.renlevik.etag"));
                        AppCtx.startActivity(mActivity, i);
                    }
                });

        /* LocalCard */
        v.findViewById(R.id.tv_localcard_app_front).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(mPagerTitle[3])
                            .setAction("Download LocalCard")
                            .build());

                        Intent i = new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=tw.renlevik.fetlc"));
                        AppCtx.startActivity(mActivity, i);
                    }
                });

        /* fetif */
        v.findViewById(R.id.tv_fetif_app_front).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(mPagerTitle[3])
                            .setAction("Download fetif")
                            .build());

                        Intent i = new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=tw.renlevik.fetif"));
                        AppCtx.startActivity(mActivity, i);
                    }
                });

        /* zhiyou */
        v.findViewById(R.id.tv_ad_front).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(mPagerTitle[3])
                            .setAction("Download zhiyou")
                            .build());

                        Intent i = new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=com.flyingtravel"));
                        AppCtx.startActivity(mActivity, i);
                    }
                });
    }

}
