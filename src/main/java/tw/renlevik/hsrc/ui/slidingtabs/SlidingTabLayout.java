/*
 * Builds one equally wide TextView per adapter page inside a LinearLayout that fills the scroll
 * view. The highlighted tab stays in step with the pager both ways: a tap sets the pager's page,
 * and the pager's page-change callback restyles the tabs. setViewPager must run after the pager
 * has its adapter.
 */
package tw.renlevik.hsrc.ui.slidingtabs;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The tab strip over a ViewPager: a tab per page title; a tap selects the page. */
public class SlidingTabLayout extends HorizontalScrollView {
    private final LinearLayout mTabStrip;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Lets the strip stretch to the view's width, so the weighted tabs share that width.
        setFillViewport(true);
        mTabStrip = new LinearLayout(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setViewPager(final ViewPager viewPager) {
        mTabStrip.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        // 12 dp in pixels; at density 2.0 this is 24 px.
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(pad, pad, pad, pad);
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Zero width with weight 1 gives each tab an equal share, for example a third each for
            // three pages.
            mTabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markSelected(position);
            }
        });
        // The listener fires only on later changes, so the current page is marked here.
        markSelected(viewPager.getCurrentItem());
    }

    private void markSelected(int position) {
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            TextView tab = (TextView) mTabStrip.getChildAt(i);
            tab.setSelected(i == position);
            // Exactly one tab gets the selected colours; a position outside the tabs leaves none
            // selected.
            tab.setBackgroundColor(i == position ? 0xFFE65100 : 0xFFEEEEEE);
            tab.setTextColor(i == position ? 0xFFFFFFFF : 0xFF333333);
        }
    }
}
