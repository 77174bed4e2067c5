/*
 * Checks the four-tab main screen: the tab strip and the pager stay in step, ConnectionInitService
 * is started, and each page's controls start the expected screen or link. start builds the
 * activity on the loaded offers before each test, and close tears it down; controller, main and
 * pager are shared by all tests. page selects a pager item, then walks up from a view with the
 * given id to the pager's direct child, so later lookups stay within that page. next takes the
 * next started intent off Robolectric's queue, so each check must follow the click it belongs to.
 */
package tw.renlevik.hsrc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import tw.renlevik.hsrc.AppTest;
import tw.renlevik.hsrc.Pref;
import tw.renlevik.hsrc.R;
import tw.renlevik.hsrc.api.ConnectionInitService;

public class MainActivityTest extends AppTest {
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private ViewPager pager;

    @Before
    public void start() throws Exception {
        loadOffers();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        pager = (ViewPager) main.findViewById(R.id.pager);
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    /** The pager's page that holds the view with this id. */
    private View page(int position, int id) {
        pager.setCurrentItem(position);
        View v = main.findViewById(id);
        while (v.getParent() != pager) v = (View) v.getParent();
        return v;
    }

    private Intent next() {
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void fourTabsChosenByTapOrSwipeAndTheServiceStarted() {
        // Creating the screen starts ConnectionInitService.
        assertEquals(ConnectionInitService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
        // The strip is the first child of the tabs view and holds one TextView per tab.
        ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0);
        String[] titles = new String[strip.getChildCount()];
        for (int i = 0; i < titles.length; i++) titles[i] = ((TextView) strip.getChildAt(i)).getText().toString();
        assertEquals(Arrays.asList("首頁", "購買紀念品", "收藏貼文", "關於"), Arrays.asList(titles));

        // Tapping a tab moves the pager to it, and moving the pager selects the matching tab and
        // clears the old one.
        strip.getChildAt(3).performClick();
        assertEquals(3, pager.getCurrentItem());
        assertTrue(strip.getChildAt(3).isSelected());
        pager.setCurrentItem(1);
        assertTrue(strip.getChildAt(1).isSelected());
        assertTrue(!strip.getChildAt(3).isSelected());
    }

    @Test
    public void homeTabOpensSearchTimetableListsAndPages() {
        View home = page(0, R.id.et_search);
        EditText search = (EditText) home.findViewById(R.id.et_search);
        search.setText("溫泉");
        // The search action starts AdvSearchActivity with the typed keywords and clears the field.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent i = next();
        assertEquals(AdvSearchActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("溫泉", i.getStringExtra("keywords"));
        assertEquals("", search.getText().toString());

        // tv_0_front opens the timetable screen titled 時刻表及訂票.
        home.findViewById(R.id.tv_0_front).performClick();
        i = next();
        assertEquals(ThsrTimeTableActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("時刻表及訂票", i.getStringExtra("title"));

        // tv_3_front opens the holiday list with the same include and exclude patterns as the list
        // tests, and tv_2_front opens a list with show_desc on.
        home.findViewById(R.id.tv_3_front).performClick();
        i = next();
        assertEquals(AdvListActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(Arrays.asList("09%"), i.getStringArrayListExtra("cate"));
        assertEquals(Arrays.asList("0909%", "0910%"), i.getStringArrayListExtra("cate_x"));
        home.findViewById(R.id.tv_2_front).performClick();
        assertTrue(next().getBooleanExtra("show_desc", false));

        // The banner opens the sayhi_souvenir_url string.
        home.findViewById(R.id.iv_souvenir_banner).performClick();
        assertEquals(main.getString(R.string.sayhi_souvenir_url), next().getDataString());
    }

    @Test
    public void favouritesTabShowsTheStoredFavouritesOnResume() {
        View fav = page(2, R.id.tv_no_fav);
        assertEquals(View.VISIBLE, fav.findViewById(R.id.tv_no_fav).getVisibility());

        // The favourites page reads Pref on resume, so a change shows only after a pause and
        // resume.
        Pref.setFav("1006 2001 ");
        controller.pause().resume();
        ListView lv = (ListView) fav.findViewById(R.id.lv);
        assertEquals(View.GONE, fav.findViewById(R.id.tv_no_fav).getVisibility());
        assertEquals(2, lv.getAdapter().getCount());
        // Opening a favourite passes 收藏 as prev_page.
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        Intent i = next();
        assertEquals(AdvViewActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("收藏", i.getStringExtra("prev_page"));

        // An empty favourites list shows the empty message again.
        Pref.setFav("");
        controller.pause().resume();
        assertEquals(View.VISIBLE, fav.findViewById(R.id.tv_no_fav).getVisibility());
    }

    @Test
    public void souvenirTabOpensTheShopPage() {
        // The souvenir grid has one cell per souvenir_url entry, and cell 2 opens urls[2].
        GridView grid = (GridView) page(1, R.id.gv_souvenir).findViewById(R.id.gv_souvenir);
        String[] urls = main.getResources().getStringArray(R.array.souvenir_url);
        assertEquals(urls.length, grid.getAdapter().getCount());
        grid.performItemClick(null, 2, 2);
        assertEquals(urls[2], next().getDataString());
    }

    @Test
    public void aboutTabShowsTheVersionAndOpensTheTerms() {
        View about = page(3, R.id.tv_ver);
        // The about page shows 版本 followed by the app's version.
        assertEquals("版本 1.2.15", ((TextView) about.findViewById(R.id.tv_ver)).getText().toString());
        // The privacy link opens WebPageActivity titled 隱私權條款, and tv_fetif_app_front opens an
        // ACTION_VIEW link.
        about.findViewById(R.id.tv_privacy_term_front).performClick();
        Intent i = next();
        assertEquals(WebPageActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("隱私權條款", i.getStringExtra("title"));
        about.findViewById(R.id.tv_fetif_app_front).performClick();
        assertEquals(Intent.ACTION_VIEW, next().getAction());
    }
}
