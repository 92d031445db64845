/*
 * Renders Item objects as cards from the vacation_cards layout, choosing one of four card kinds
 * from the is_total and is_excuse flags. Summary cards hide the circle row and show a single line
 * built by printVaDays or printExcuseTime. Detail cards fill the start, end, total and type
 * circles. Each view's tag under R.id.va_title is -1 for summaries and item.idTag otherwise.
 */
package com.torvoria.attendancemanager;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public class VacationItemAdapter extends  ArrayAdapter<Item> {

	private Context mContext;
	/**
	 * getView indexes this list by position, so it must be the same list the adapter was built
	 * with.
	 */
	private ArrayList<Item> objects;

	public VacationItemAdapter(Context context, int textViewResourceId, ArrayList<Item> objects) {
		super(context, textViewResourceId, objects);
		mContext = context;
		this.objects = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// Recycled views keep their old circle contents. Summary branches only hide that row, and
		// detail branches overwrite every field they show.
		if (v == null) {
			LayoutInflater vi;
			vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.vacation_cards, null);
		}

		Item item = objects.get(position);

		TextView va_card_title = (TextView) v.findViewById(R.id.va_title);

		LinearLayout circles_ll = (LinearLayout) v.findViewById(R.id.circles_ll);

		RelativeLayout start_date_back = (RelativeLayout) v.findViewById(R.id.start_date_back);
		RelativeLayout end_date_back  = (RelativeLayout) v.findViewById(R.id.end_date_back);
		RelativeLayout days_total_back  = (RelativeLayout) v.findViewById(R.id.days_total_back);
		RelativeLayout va_type_back = (RelativeLayout) v.findViewById(R.id.va_type_back);

		TextView start_date_y = (TextView) v.findViewById(R.id.start_date_y);
		TextView start_date_m =  (TextView) v.findViewById(R.id.start_date_m);
		TextView start_date_d = (TextView) v.findViewById(R.id.start_date_d);
		TextView end_date_y = (TextView) v.findViewById(R.id.end_date_y);
		TextView end_date_m =  (TextView) v.findViewById(R.id.end_date_m);
		TextView end_date_d = (TextView)  v.findViewById(R.id.end_date_d);
		TextView days_total = (TextView) v.findViewById(R.id.days_total);
		TextView va_type = (TextView) v.findViewById(R.id.va_type);

		TextView excuse_time = (TextView) v.findViewById(R.id.excuse_time);

		if (item != null) { 
			// Both flags are checked together first, so an item with both set is an excuse summary
			// and not a vacation summary.
			if(item.is_total && item.is_excuse)
			{ 

				va_card_title.setText(printExcuseTime(item.total , item.count));
				circles_ll.setVisibility(View.GONE);
				v.setTag( R.id.va_title , -1);

			}else if(item.is_total)
			{ 

				va_card_title.setText(printVaDays(item.total));
				circles_ll.setVisibility(View.GONE);
				v.setTag( R.id.va_title , -1);

			}
			else if(item.is_excuse)
			{ 

				// Excuse cards put times in the day slots and labels in the month slots, with the
				// year slots blanked.
				va_card_title.setText(item.date);
				circles_ll.setVisibility(View.VISIBLE);
				excuse_time.setText(mContext.getString(R.string.c_minutes)); 

				start_date_m.setText(mContext.getString(R.string.start_date)); 
				start_date_y.setText(""); 
				start_date_d.setText(item.excuse_start);
				
				end_date_d.setText(item.excuse_end);  
				end_date_m.setText(mContext.getString(R.string.back)); 
				end_date_y.setText(""); 
				
				va_type.setText(item.excuse_type);
				// "-" is shown when no minutes are counted and the end time is still the "--:--"
				// placeholder.
				if(item.excuse_time == 0 && item.excuse_end.equals("--:--"))
				{
					days_total.setText("-");
				}else
					days_total.setText(String.format(Locale.getDefault(), "%d", item.excuse_time));
					
				// Excuse circle colours come from the item, unlike vacation cards, which use fixed
				// drawables except for the type.
				start_date_back.setBackgroundResource(item.excuse_start_col);
				end_date_back.setBackgroundResource(item.excuse_end_col);
				va_type_back.setBackgroundResource(item.excuse_type_col);
				days_total_back.setBackgroundResource(item.excuse_time_col);
				
				v.setTag(R.id.va_title, item.idTag);
			}else 
			{ 
				

				va_card_title.setText(item.title);
				circles_ll.setVisibility(View.VISIBLE);
				excuse_time.setText(mContext.getString(R.string.c_days)); 
				

				start_date_y.setText(item.va_start_y); 
				start_date_m.setText(item.va_start_m); 
				start_date_d.setText(item.va_start_d);
				
				end_date_y.setText(item.va_end_y); 
				end_date_m.setText(item.va_end_m); 
				end_date_d.setText(item.va_end_d);
				

				days_total.setText(String.format(Locale.getDefault(),"%d" , item.days_total));
				va_type.setText(item.type); 
					
				start_date_back.setBackgroundResource(R.drawable.circle_w);
				end_date_back.setBackgroundResource(R.drawable.circle_w);
				days_total_back.setBackgroundResource(R.drawable.circle_b);
				va_type_back.setBackgroundResource(item.type_col);

				v.setTag(R.id.va_title, item.idTag);
			}


		}
		return v;

	}
	/**
	 * Picks the unit word by count: 0 returns no_vacations alone, 2 uses day_2, 3 to 10 use
	 * day_3_10, above 10 uses days, and any other value keeps day. For example, 5 gives
	 * "<total_vacations>: 5 <day_3_10>".
	 */
	public String printVaDays(int total)
	{
		Resources res=  mContext.getResources();
		String line = "";
		String d = res .getString(R.string.day); 
		
		if(total == 0 ) return res .getString(R.string.no_vacations); 
		else if(total == 2)d = res .getString(R.string.day_2);
		else if(total >= 3 && total <= 10 )d = res .getString(R.string.day_3_10);
		else if(total > 10)d = res .getString(R.string.days);
		
		line =  res.getString(R.string.total_vacations); 
		line += ": " +String.format(Locale.getDefault(),"%d" , total) + " " +d ;
		return line;
	}
	/**
	 * Splits minutes into hours and remainder and picks plural forms the same way as printVaDays.
	 * no_excuses is returned only when both total and count are 0. A zero total with a nonzero
	 * count falls to the minutes-only branch and prints "0 <minute>".
	 */
	public String printExcuseTime(int total_minutes , int count )
	{
		Resources res=  mContext.getResources();
		String h = res .getString(R.string.hour);
		String m = res .getString(R.string.minute);
		String ad = res .getString(R.string.and);
		
		if(total_minutes == 0 && count == 0) return res .getString(R.string.no_excuses);
		else
		{
			int c = total_minutes / 60 ;
			int c_2 = total_minutes % 60 ;
			String c_hour = String.format(Locale.getDefault(),"%d" , c); 
			String c_minutes = String.format(Locale.getDefault(),"%d" , c_2); 
				
			String line = res .getString(R.string.total_excuse) + ": ";
			
			// For example, 135 minutes gives c=2 and c_2=15, which prints "2 <hour_2> <and> 15
			// <minutes>".
			if(c > 0 && c_2 > 0 )
			{ 
				  
				if(c == 2) h = res .getString(R.string.hour_2);
				else if(c >=3 && c <= 10 )h = res .getString(R.string.hour_3_10);
				else if(c > 10)h = res .getString(R.string.hours);
				
				if(c_2 == 2) m  = res .getString(R.string.minute_2);
				else if(c_2 >=3 && c_2 <= 10 )m  = res .getString(R.string.minute_3_10);
				else if(c_2 > 10)m  = res .getString(R.string.minutes);
				
				line += (c_hour + " " + h + " " + ad + " " + c_minutes + " " + m); 
			}else if(c > 0 ){ 
				if(c == 2) h = res .getString(R.string.hour_2);
				else if(c >=3 && c <= 10 )h = res .getString(R.string.hour_3_10);
				else if(c > 10)h = res .getString(R.string.hours); 
				line +=( c_hour + " " + h );
			}else{ 
				if(c_2 == 2) m  = res .getString(R.string.minute_2);
				else if(c_2 >=3 && c_2 <= 10 )m  = res .getString(R.string.minute_3_10);
				else if(c_2 > 10)m  = res .getString(R.string.minutes);
				
				line +=(c_minutes + " " + m);
			}
			
			return line;
			}
	}

}
