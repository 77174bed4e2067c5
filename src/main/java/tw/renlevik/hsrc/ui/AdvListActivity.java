/*
 * Shows a filtered list of ads read from the local ad table, with a rotating top item in the list
 * header and an optional link grid. onResume starts LoadAdvThread, which polls the table every 3
 * seconds until advCursorWithPromo returns rows, gives that cursor to an AdvListAdapter on the UI
 * thread, and then starts RefreshAdvThread and RefreshTopThread. RefreshAdvThread fetches from the
 * server at most once per 10 minutes and rewrites the table when coupon rows arrive;
 * RefreshTopThread puts a random row into the header every 10 seconds. onPause ends all three
 * threads, and it shares a lock with the thread-starting block so only the current loader starts
 * refreshers.
 */
package tw.renlevik.hsrc.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

import tw.renlevik.hsrc.AppCtx;
import tw.renlevik.hsrc.Pref;
import tw.renlevik.hsrc.R;
import tw.renlevik.hsrc.api.Api;
import tw.renlevik.hsrc.api.ResultAdvList;
import tw.renlevik.hsrc.api.ResultStoreCouponList;
import tw.renlevik.hsrc.api.db.DbHelper;
import tw.renlevik.hsrc.api.db.DbTableAdv;

public class AdvListActivity extends BaseActivity {
	
	private static final String TAG = AdvListActivity.class.getSimpleName();

	/**
	 * Area patterns passed to DbTableAdv.read; onCreate seeds it with "%" and the spinner replaces
	 * its contents on each selection.
	 */
	private ArrayList<String> mFilterArea = new ArrayList<String>(); // filter
	
	/**
	 * Category lists from the "cate" and "cate_x" intent extras, passed unchanged, possibly null,
	 * to DbTableAdv.read.
	 */
	private ArrayList<String> mFilterCate; // filter
	private ArrayList<String> mFilterCateX; // filter

	private AdvListAdapter mListAdapter;

	/**
	 * Set in onResume and cleared in onPause; LoadAdvThread compares itself with this field to
	 * know whether it is still the current loader.
	 */
	private LoadAdvThread mLoadAdvThread; // get ads from DB
	private RefreshAdvThread mRefreshAdvThread; // get ads from server

	private View mTopView;
	private RefreshTopThread mRefreshTopThread;
	/**
	 * Id of the row now shown in the header, written by RefreshTopThread on the UI thread; while
	 * it is null, header clicks do nothing. Being static, it is shared by all instances of this
	 * activity.
	 */
	private static String sTopAdvId;

	private Tracker mTracker;

	/**
	 * From the "show_desc" extra; when true the header also carries the link grid built by
	 * buildGridView.
	 */
	private boolean showDesc = false;

	private boolean thsrVacation = false;
	
	private int bannerHeight = 0;
	
	/**
	 * Must run after setContentView. Header and footer are added before any adapter is set; the
	 * list stays invisible until LoadAdvThread attaches the adapter and hides the loading view.
	 */
	private void buildListView() {
		final ListView listView = (ListView) findViewById(R.id.lv_adv_list);
		
		mTopView = getLayoutInflater().inflate(R.layout.adv_header, null);

		mTopView.setBackgroundColor(0xFFFFFF99);
		if(showDesc) {
			buildGridView(mTopView);

		}
		FrameLayout flAdvItem = (FrameLayout)mTopView.findViewById(R.id.fl_adv_item);
		// The header has its own click handler because its content changes every 10 seconds; it
		// opens whichever row RefreshTopThread put there last.
		flAdvItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (sTopAdvId != null) {
					startAdvView(sTopAdvId); 
				}
			}
		});

		listView.addHeaderView(mTopView);

		/* Item view click listener */
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				Log.d(TAG, "Item clicked: " + v.getTag());
				// The tag is the row's _id, set by AdvListAdapter.setItemContent.
				startAdvView((String) v.getTag()); 
			}
		});

		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View footerView = layoutInflater.inflate(R.layout.adv_footer, null, false);

		// Passing isSelectable as false keeps item clicks from reaching the footer.
		listView.addFooterView(footerView, null, false);

		listView.setVisibility(View.INVISIBLE);
	}

	/**
	 * One-shot loader that waits for the first data and then starts the two refresher threads; a
	 * new one is made on every onResume.
	 */
	private class LoadAdvThread extends Thread {
		private boolean mToStop = false;
		private Activity mActivity;

		public LoadAdvThread(Activity activity) {
			this.mActivity = activity;
		}

		@Override
		public void run() {
			Log.i(TAG, "Start of LoadAdvThread");

			Cursor advCursor = null;
			if (mToStop != true) { // Synchronize DB at first time
				advCursor = advCursorWithPromo();
				// An empty cursor means the table has no matching rows yet, for example before the
				// first server sync; each poll closes the previous cursor before reading again. If
				// end() stops the wait, the loop falls through and still hands the current cursor
				// to the adapter.
				while (advCursor.getCount() == 0 && mToStop != true) { // Not
																		// synced
																		// yet
					try {
						Log.i(TAG, "No data yet, sleep for 3 secs.");
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					} // 3 secs
					advCursor.close();
					advCursor = advCursorWithPromo();
				}

				final Cursor advCursor2 = advCursor;
				// Adapter and views may only be touched on the UI thread; the -1 below asks
				// AdvListAdapter for its default item layout.
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						final LinearLayout llLoading = (LinearLayout) findViewById(R.id.ll_loading);
						llLoading.setVisibility(View.GONE);

						mListAdapter = new AdvListAdapter(AdvListActivity.this, -1, advCursor2,
								new String[] { "time" }, new int[] { R.id.tv_time });

						final ListView lv = (ListView) findViewById(R.id.lv_adv_list);
						lv.setVisibility(View.VISIBLE);
						lv.setAdapter(mListAdapter);
						mListAdapter.notifyDataSetChanged();
					}
				});
				mToStop = true;
			}
			// Locks the same monitor as the synchronized onPause, so onPause cannot run between
			// the check and the thread starts; a refresher started after onPause would otherwise
			// keep running.
			synchronized (AdvListActivity.this) {
				// onPause has ended this loader already, so nothing would end the threads.
				if (mLoadAdvThread != this) return;
				mRefreshAdvThread = new RefreshAdvThread(mActivity);
				mRefreshAdvThread.start();

				// Start refreshing top item thread
				mRefreshTopThread = new RefreshTopThread(mActivity, mTopView);
				mRefreshTopThread.start();
			}
		}

		/**
		 * Sets the stop flag and interrupts, so a pending 3-second sleep ends at once.
		 */
		public void end() {
			mToStop = true;
			interrupt();
		}
	}

	/**
	 * Periodic server sync; the next-refresh time kept in Pref limits fetches to one per 10
	 * minutes, also across new threads from later onResume calls.
	 */
	private class RefreshAdvThread extends Thread {
		private boolean mToStop = false;
		private Activity mActivity;

		public RefreshAdvThread(Activity activity) {
			this.mActivity = activity;
		}

		@Override
		public void run() {
			Log.i(TAG, "Start of RefreshAdvThread");
			final String storeId = "5073133882048512";
			while (mToStop != true) {

				if (System.currentTimeMillis() >= Pref.getAdvNextRefreshTime(0)) {
					// Schedule next refresh.
					Pref.setAdvNextRefreshTime(System.currentTimeMillis() + 10 * 60 * 1000);
					
					// Stays null if the promo call throws; only the coupon list is then written
					// below.
					ResultAdvList promo = null;
					try {
						// A successful promo result is not saved here; it is written only together
						// with a non-empty coupon list below.
						promo = Api.advPromo(Pref.getSession());
						if (promo.status.equals("SUCCESS")) {
							if (promo.advList.size() > 0) {
								Log.i(TAG, "DB updated :)");
							} else {
								mActivity.runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(mActivity, "找不到任何貼文", Toast.LENGTH_LONG).show();
									}
								});
							}
						} else {
							Log.e(TAG, "(" + promo.status + ", " + promo.debug + ")");
							mActivity.runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(mActivity, "連線有問題", Toast.LENGTH_LONG).show();
								}
							});
						}
					} catch (IOException | JSONException e) {
						e.printStackTrace();
						mActivity.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(mActivity, "無法上網或連線品質不佳", Toast.LENGTH_LONG).show();
							}
						});
					}
					
					
					Log.i(TAG, "Loading ADVs of THSR...");
					ResultStoreCouponList r;
					try {
						r = Api.storeCouponList(Pref.getSession(), storeId);
						if (r.status.equals("SUCCESS")) {
							if (r.advList.size() > 0) {
								Log.i(TAG, "Deleting and updating DB...");
								// The table is cleared only when the coupon list has rows, so
								// empty or failed fetches keep the old data. Promo rows from any
								// promo call that returned without an exception are written after
								// the coupon rows.
								DbTableAdv.delete();
								DbTableAdv.update(r.advList);
								if (promo != null) DbTableAdv.update(promo.advList);
								Log.i(TAG, "DB updated :)");
							} else {
								mActivity.runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(mActivity, "找不到任何貼文", Toast.LENGTH_LONG).show();
									}
								});
							}
						} else {
							Log.e(TAG, "(" + r.status + ", " + r.debug + ")");
							alertString("(" + r.status + ", " + r.debug + ")");
							mActivity.runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(mActivity, "連線有問題", Toast.LENGTH_LONG).show();
								}
							});
						}
					} catch (IOException | JSONException e) {
						e.printStackTrace();
						String stackTrace = Log.getStackTraceString(e);
						alertString(stackTrace);
						mActivity.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(mActivity, "無法上網或連線品質不佳", Toast.LENGTH_LONG).show();
							}
						});
					}
				}

				if (mToStop == true)
					break;
				// Sleeps until the stored refresh time; end() interrupts the sleep and the loop
				// condition then exits.
				long sleepTime = Pref.getAdvNextRefreshTime(0) - System.currentTimeMillis();
				if (sleepTime < 0) {
					throw new RuntimeException("sleepTime < 0, WTF!?");
				}
				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			Log.i(TAG, "End of RefreshAdvThread");
		}

		private void alertString(String string) {
		}

		public void end() {
			mToStop = true;
			interrupt();
		}
	}

	/**
	 * Static, so it reaches the activity only through mActivity; it writes the static sTopAdvId.
	 */
	private static class RefreshTopThread extends Thread {
		private boolean mToStop = false;
		private Activity mActivity;
		private View mTopView;

		public RefreshTopThread(Activity activity, View topView) {
			this.mActivity = activity;
			this.mTopView = topView;
		}

		@Override
		public void run() {
			Log.i(TAG, "Start of RefreshTopThread");
			while (mToStop != true) {
				// Reading the table and updating the header both happen on the UI thread; an empty
				// table leaves the header and sTopAdvId unchanged.
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						Cursor c = DbTableAdv.readRand();
						if (c.moveToFirst()) {
							sTopAdvId = c.getString(c.getColumnIndex("_id"));
							AdvListAdapter.setItemContent(mTopView, c);
						}
						c.close();
					}
				});
				if (mToStop == true)
					break;
				try {
					Thread.sleep(10000); // Refresh top item per 10 secs.
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			Log.i(TAG, "End of RefreshTopThread");
		}

		public void end() {
			mToStop = true;
			interrupt();
		}
	}
	
	/**
	 * Merges promo rows into the filtered ad rows as an in-memory copy, so the DB cursor can be
	 * closed. For each regular row at position p no greater than getMaxPromoPosition's value, it
	 * asks for the promo at p + 1 + countPromo, the 1-based slot the next output row takes, and
	 * inserts it before the row. Example with promos at slots 1 and 3: row 0 asks slot 1 and gets
	 * it (promo, row0); row 1 asks 1+1+1=3 and gets it (promo, row1). With no regular rows, no
	 * promo is added.
	 */
	private MatrixCursor advCursorWithPromo() {

		Cursor advCursor = DbTableAdv.read(mFilterArea, null, mFilterCate, mFilterCateX);
		// Take promo
		int maxPos = DbTableAdv.getMaxPromoPosition();
		MatrixCursor m = new MatrixCursor(advCursor.getColumnNames());
		int countPromo = 0;
		while (advCursor.moveToNext()) {
			int position = advCursor.getPosition();

			if (position <= maxPos) {
				Cursor c = DbTableAdv.readPromo(position + 1 + countPromo);

				if (c != null && c.getCount() > 0) {
					countPromo++;

					c.moveToFirst();
					DbHelper.insertRow(c, m);
				}
				if (c != null) c.close();

			}

			DbHelper.insertRow(advCursor, m);
		}
		advCursor.close();

		return m;

	}

	/**
	 * Spinner with nine area labels; each position selects a fixed set of patterns for
	 * mFilterArea.
	 */
	private void buildSpinner() {
		Spinner sp = (Spinner) findViewById(R.id.sp);
		ArrayAdapter adapter = new ArrayAdapter(
				this, android.R.layout.simple_spinner_dropdown_item, new String[] { "全部地區", "台灣不分區", "北北基", "桃竹苗", "中彰投", "雲嘉南", "高屏", "宜花東", "澎湖金馬" });
		sp.setAdapter(adapter);
		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> av, View v, int pos, long id) {
				mFilterArea.clear();
				// Position 0 restores the "%" default from onCreate; position 1 is the only one
				// with two patterns; any other position throws.
				if (pos == 0) {
					mFilterArea.add("%");
				} else if (pos == 1) {
					mFilterArea.add("%0000");
					mFilterArea.add("%null");
				} else if (pos == 2) {
					mFilterArea.add("%1000");
				} else if (pos == 3) {
					mFilterArea.add("%3000");
				} else if (pos == 4) {
					mFilterArea.add("%4000");
				} else if (pos == 5) {
					mFilterArea.add("%6000");
				} else if (pos == 6) {
					mFilterArea.add("%8000");
				} else if (pos == 7) {
					mFilterArea.add("%2000");
				} else if (pos == 8) {
					mFilterArea.add("%9000");
				} else {
					throw new RuntimeException("pos = " + pos);
				}
				// Until LoadAdvThread creates the adapter only the filter changes, and the
				// loader's next read uses it. changeCursor closes the previous cursor; the new one
				// is built on the UI thread.
				if (mListAdapter != null) {
					mListAdapter.changeCursor(advCursorWithPromo());
					mListAdapter.notifyDataSetChanged();
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> av) {
				Log.i(TAG, "Nothing selected");

			}

		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Returns before setContentView when the activity is already finishing, so no views or
		// listeners are set up.
		if (isFinishing()) {
			return;
		}
		
		setContentView(R.layout.adv_list__activity);

		AppCtx application = (AppCtx) getApplication();
		
		mTracker = application.getDefaultTracker();
		
		mFilterArea.add("%"); // Default: all areas
		mFilterCate = getIntent().getStringArrayListExtra("cate");
		mFilterCateX = getIntent().getStringArrayListExtra("cate_x");

		showDesc = getIntent().getBooleanExtra("show_desc", false);
		thsrVacation = getIntent().getBooleanExtra("thsr_vocation", false);

		// These builders look up views, so they must follow setContentView; buildListView reads
		// showDesc, so the extras are read first.
		buildTitle();

		buildSpinner();
		buildListView();

	}

	/**
	 * Fills the header's link grid from the parallel desc_title and desc_url arrays; urls needs at
	 * least as many entries as desc. Icons are looked up by name as "bt0" plus i+1, giving bt01,
	 * bt02 and so on.
	 */
	void buildGridView(View v) {
		LinearLayout ll = (LinearLayout) v.findViewById(R.id.ll_gridview);
		ll.setVisibility(View.VISIBLE);
		GridView gridView = (GridView) v.findViewById(R.id.gridView);
		
		final String[] desc = getResources().getStringArray(R.array.desc_title);
		final String[] urls = getResources().getStringArray(R.array.desc_url);
		
		ArrayList<HashMap<String,Object>> array = new ArrayList<HashMap<String,Object>>();
		
		for(int i=0;i<desc.length;i++){
			HashMap<String,Object> map = new HashMap<String,Object>();
			map.put("title", desc[i]);
			map.put("url", urls[i]);
			map.put("img", getResources().getIdentifier("bt0"+(i+1), "drawable", getPackageName()));
			array.add(map);
		}
		String from[]={"img","title"};
		SimpleAdapter adapter=new SimpleAdapter(this,array,R.layout.grid_item,from, new int[]{R.id.imageView,R.id.textView});
		gridView.setAdapter(adapter);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// Each tap sends an analytics event with the screen title as category and the
				// tapped label as action, then opens the URL with ACTION_VIEW.
				mTracker.send(new HitBuilders.EventBuilder()
         .setCategory(getIntent().getStringExtra("title"))
         .setAction(desc[i])
         .build());
				String url = urls[i];
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			}
		});
	}

	@Override
	public synchronized void onPause() {
		super.onPause();
		// onResume always created mLoadAdvThread. The other two threads exist only once it has
		// started them, which it does only while it is still mLoadAdvThread.
		mLoadAdvThread.end();
		// Clearing the field lets a still-running LoadAdvThread see it is no longer current and
		// skip starting the refreshers.
		mLoadAdvThread = null;
		if (mRefreshAdvThread != null) {
			mRefreshAdvThread.end();
			mRefreshAdvThread = null;
		}
		if (mRefreshTopThread != null) {
			mRefreshTopThread.end();
			mRefreshTopThread = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume records a screen view under the intent's title and starts a new loader, so
		// the list is reread from the table on every return.
		mTracker.setScreenName(getIntent().getStringExtra("title"));
	    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	    mLoadAdvThread = new LoadAdvThread(this);
		mLoadAdvThread.start();
	}

	void buildTitle() {
		View v = findViewById(R.id.tv_back_front);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		TextView tv = (TextView) findViewById(R.id.tv_title);
		tv.setText(getIntent().getStringExtra("title"));
	}

	/**
	 * Opens the detail screen for advId, passing the current title text as prev_page.
	 */
	void startAdvView(String advId) {
		Intent i = new Intent(this, AdvViewActivity.class);
		i.putExtra("adv_id", advId);
		i.putExtra("prev_page", ((TextView) findViewById(R.id.tv_title)).getText());
		startActivity(i);
	}
}
