/*
 * Binds ad rows from a cursor into list item views. setItemContent fills one view from the
 * cursor's current row and is also used by AdvListActivity for its header; it reads columns by
 * name, tags the view with the row's _id for click handling, and shows the time as a clock time
 * for today or a month/day otherwise. newView inflates the chosen item layout and bindView calls
 * setItemContent.
 */
package tw.renlevik.hsrc.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.asdfghjkl20203.android.utils.DevInfo;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import tw.renlevik.hsrc.AppCtx;
import tw.renlevik.hsrc.R;

public class AdvListAdapter extends SimpleCursorAdapter {

	public final static int DEFAULT_ITEM_LAYOUT = R.layout.adv_list__list_item;

	private static final SimpleDateFormat DATE_FMT = new SimpleDateFormat("MM/dd",
			Locale.TAIWAN);
	private static final SimpleDateFormat DATE_TIME_FMT = new SimpleDateFormat("MM/dd HH:mm",
			Locale.TAIWAN);

	/**
	 * Formats the millis as "MM/dd HH:mm" and keeps one part: when the month/day matches today,
	 * substring(6) keeps "HH:mm"; otherwise substring(0, 5) keeps "MM/dd".
	 */
	private static String getReadableTime(long date) {
		String d = DATE_TIME_FMT.format(date);
		String today = DATE_FMT.format(new Date());
		if (d.startsWith(today)) {
			d = d.substring(6);
		} else {
			d = d.substring(0, 5);
		}
		return d;
	}

	@SuppressWarnings("deprecation")
	public static void setItemContent(View v, Cursor c) {
		TextView tvCate = (TextView) v.findViewById(R.id.tv_cate);
		tvCate.setText("[" + c.getString(c.getColumnIndex("category")) + "]");

		TextView tvSubject = (TextView) v.findViewById(R.id.tv_subject);
		tvSubject.setText(c.getString(c.getColumnIndex("subject")));

		ImageView iv = (ImageView) v.findViewById(R.id.iv);
		ImageLoader.getInstance().displayImage(c.getString(c.getColumnIndex("img_url")), iv, AppCtx.DISPLAY_IMG_OPTS);

		TextView tvViewCnt = (TextView) v.findViewById(R.id.tv_view_cnt);
		tvViewCnt.setText(c.getString(c.getColumnIndex("view_count")) + " 人氣");

		TextView tvPrice0 = (TextView) v.findViewById(R.id.tv_price_0);
		TextView tvPrice1 = (TextView) v.findViewById(R.id.tv_price_1);
		TextView tvPrice2 = (TextView) v.findViewById(R.id.tv_price_2);
		// All three price views start hidden because views are recycled; only tvPrice1 is ever
		// shown again.
		tvPrice0.setVisibility(View.INVISIBLE);
		tvPrice1.setVisibility(View.INVISIBLE);
		tvPrice2.setVisibility(View.INVISIBLE);
		
		String catCode =  c.getString(c.getColumnIndex("cate_code"));
		String price;
	// Prices appear only for cate_code values starting with "09". A null display_price shows no
	// price; "null" or empty falls back to list_price, shown as "NT$" + list_price + "起" unless it
	// is "0"; any other display_price is shown as is.
	if(catCode.startsWith("09")){ 
	price = c.getString(c.getColumnIndex("display_price"));
	
	if(price != null){
		if (price.equals("null") || price.equals("")) {
			price = c.getString(c.getColumnIndex("list_price"));
			if (!price.equals("0")) {
				tvPrice1.setText("NT$" + price + "起");
				tvPrice1.setVisibility(View.VISIBLE);
			}
		}else{
			tvPrice1.setVisibility(View.VISIBLE);
			tvPrice1.setText(price);
		}
	}

	}
		TextView tvTime = (TextView) v.findViewById(R.id.tv_time);
		// The time column holds epoch milliseconds as text.
		tvTime.setText(getReadableTime(Long.parseLong(c.getString(c.getColumnIndex("time")))));

		// Click handlers read this tag to open the ad.
		v.setTag(c.getString(c.getColumnIndex("_id")));

		String text = c.getString(c.getColumnIndex("label"));
		final ImageView label = (ImageView)v.findViewById(R.id.adv_list_item_label);

		// The label icon is shown only for a non-empty label and hidden otherwise, so a recycled
		// view drops the previous row's icon.
		if(text != null){
		    if(text.length() > 0){
		    	label.setImageResource(DevInfo.labelIconFrom(text));
		    	label.setVisibility(View.VISIBLE);
		    
		    } else {
		    	label.setVisibility(View.GONE);
		    }
	    }
		else{
			label.setVisibility(View.GONE);
		}
		
		int pos = c.getInt(c.getColumnIndex("position"));
		// A position above 0 marks a promo row and shows the promo badge.
		if(pos > 0){
			v.findViewById(R.id.adv_promo).setVisibility(View.VISIBLE);
		} else {
			v.findViewById(R.id.adv_promo).setVisibility(View.GONE);
		}
		
	}

	private final int mLayout;

	public AdvListAdapter(Context ctx, int layout, Cursor c, String[] from, int[] to) {
		super(ctx, layout, c, from, to);
		// -1 selects DEFAULT_ITEM_LAYOUT; rows are inflated by newView from mLayout.
		mLayout = layout == -1 ? DEFAULT_ITEM_LAYOUT : layout;
	}

	@Override
	public void bindView(View v, Context ctx, Cursor c) {
		setItemContent(v, c);
	}

	@Override
	public View newView(Context ctx, Cursor c, ViewGroup parent) {
		LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return vi.inflate(mLayout, parent, false);
	}

}
