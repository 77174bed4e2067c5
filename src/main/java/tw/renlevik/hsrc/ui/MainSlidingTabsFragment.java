package tw.renlevik.hsrc.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.asdfghjkl20203.android.utils.MyLog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Timer;
import java.util.TimerTask;

import tw.renlevik.hsrc.AppCtx;
import tw.renlevik.hsrc.Pref;
import tw.renlevik.hsrc.R;
import tw.renlevik.hsrc.api.db.DbTableAdv;
import tw.renlevik.hsrc.ui.slidingtabs.PagerAdapterEx;
import tw.renlevik.hsrc.ui.slidingtabs.SlidingTabLayout;

/**
 * Uses a {@link SlidingTabLayout} with a {@link ViewPager} to show the main pages.
 */
public class MainSlidingTabsFragment extends Fragment {
    static final String TAG = MainSlidingTabsFragment.class.getSimpleName();

    /** A {@link ViewPager} which will be used in conjunction with the {@link SlidingTabLayout}. */
    ViewPager viewPager;

    /**
     * A ViewPager Adapter that sets up the contents of the {@link ViewPager}.
     * */
    PagerAdapterEx pagerAdapter;

    boolean isStopped;
    Timer timerSlides;
    TimerTask timerTaskSlides;
    Cursor cursorSlides;

    /**
     * pagerTitle and pagerResID are indexed by the same page position and must stay the same
     * length. The titles are also sent as analytics screen names.
     */
    String[] pagerTitle = new String[] { "首頁", "購買紀念品", "收藏貼文", "關於" };
    int[] pagerResID = new int[] { R.layout.main__pager_home, R.layout.main__pager_souvenir, R.layout.main__pager_fav, R.layout.main__pager_about };

    private Tracker mTracker;

    /**
     * Inflates the {@link View} which will be displayed by this {@link Fragment}.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MyLog.i();
        AppCtx application = (AppCtx) getActivity().getApplication();
        // mTracker is set here, before onViewCreated and onResume use it.
        mTracker = application.getDefaultTracker();

        pagerAdapter = new PagerAdapterEx(getActivity(), mTracker, pagerTitle, pagerResID);
        return inflater.inflate(R.layout.main__sliding_tabs_fragment, container, false);
    }

    @Override
    public void onStop() {
        super.onStop();
        isStopped = true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the favourites list's cursor; a new view builds its pages and lists again.
        if (pagerAdapter.mFavView != null) {
            ListView lv = (ListView) pagerAdapter.mFavView.findViewById(R.id.lv);
            if (lv.getAdapter() != null) ((AdvListAdapter) lv.getAdapter()).changeCursor(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isStopped = false;

        // viewPager is assigned in onViewCreated, which runs before onResume.
        mTracker.setScreenName(pagerTitle[viewPager.getCurrentItem()]);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Refreshes favourites on every resume, so changes made in another screen show on return.
        updateFavAdv();
    }

    /**
     * This is called after the {@link SlidingTabLayout} and {@link ViewPager} have been setup in this
     * Fragment.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        MyLog.i();
        // Get the ViewPager and set it's PagerAdapter so that it can display items
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                mTracker.setScreenName(pagerTitle[position]);
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        });

        // Give the SlidingTabLayout the ViewPager, this must be done AFTER the ViewPager has had
        // it's PagerAdapter set.
        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.tabs);
        slidingTabLayout.setViewPager(viewPager);
    }

    /**
     * Does nothing until pagerAdapter has built the favourites page (mFavView non-null).
     * Favourites are stored as ad IDs separated by spaces, and a blank value shows the empty-state
     * text instead of the list.
     */
    void updateFavAdv() {
        View favView = pagerAdapter.mFavView;
        if (favView != null) {
            ListView lv = (ListView) favView.findViewById(R.id.lv);
            TextView tv = (TextView) favView.findViewById(R.id.tv_no_fav);

            if (Pref.getFav("").trim().isEmpty()) {
                tv.setVisibility(View.VISIBLE);
                lv.setVisibility(View.GONE);
            } else {
                tv.setVisibility(View.GONE);
                lv.setVisibility(View.VISIBLE);

                AdvListAdapter adapter = (AdvListAdapter) lv.getAdapter();
                if (adapter == null) {
                    String[] from = { "time" };
                    int[] to = { R.id.tv_time };
                    // The IDs come from split(" "); for example, "12 34" reads ads 12 and 34. The
                    // adapter and click listener are created only once, on the first call with
                    // favourites.
                    adapter = new AdvListAdapter(getActivity(), -1, DbTableAdv.read(Pref.getFav("").split(" ")), from, to);
                    lv.setAdapter(adapter);

                    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                            Intent i = new Intent(getActivity(), AdvViewActivity.class);
                            // Each row's tag must hold its ad ID, because it is passed on as
                            // "adv_id".
                            i.putExtra("adv_id", (String) v.getTag());
                            i.putExtra("prev_page", "收藏");
                            AppCtx.startActivity(getActivity(), i);
                        }
                    });
                } else {
                    // Later calls reuse the existing adapter and swap in a fresh query, so the
                    // listener is not added again.
                    adapter.changeCursor(DbTableAdv.read(Pref.getFav("").split(" ")));
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
