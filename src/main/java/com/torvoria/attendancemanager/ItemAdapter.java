/*
 * Turns a list of Item objects into card views for a list widget. getView picks one of four
 * presentations from the is_total and is_absence flags: total absence, total lateness, a single
 * absence day, or a single day with attend, leave and late times. The two total cards get their
 * text from printAbsDays and printLateTime. Those methods build the text from string resources,
 * picking the word form by count: 1, 2, 3 to 10, or above 10. Each view is tagged so that total
 * cards carry -1 and day cards carry the item's idTag.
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

public class ItemAdapter extends ArrayAdapter<Item> {

    private Context mContext;
    /**
     * The same list reference that is handed to the superclass, so getView reads the items the
     * adapter was built with.
     */
    private ArrayList<Item> objects;

    public ItemAdapter(Context context, int layoutResourceId, ArrayList<Item> objects_) {

        super(context, layoutResourceId, objects_);

        mContext = context;
        objects = objects_;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Item item;
        View view = convertView;
        // Reuses a recycled card when one is given and inflates a new one only when none is.
        if (view == null){
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.cards, null);
        }

        item = objects.get(position);

        TextView card_date = view.findViewById(R.id.card_date);
        LinearLayout circles = view.findViewById(R.id.circles_ll);
        RelativeLayout in_time_back = view.findViewById(R.id.in_time_back),
                ex_out_time_back = view.findViewById(R.id.ex_out_time_back),
                out_time_back = view.findViewById(R.id.out_time_back),
                late_time_back = view.findViewById(R.id.late_time_back);
        TextView in_time = view.findViewById(R.id.in_time),
                ex_out_time = view.findViewById(R.id.ex_out_time),
                out_time = view.findViewById(R.id.out_time),
                late_time = view.findViewById(R.id.late_time),
                late_m = view.findViewById(R.id.late_m);

        if (item != null) {

            // Both flags are tested first, so an item marked as both total and absence shows the
            // absence total; the next branch therefore handles only late totals.
            if (item.is_total && item.is_absence) { //Print total absence time.

                card_date.setText(printAbsDays(item.total));

                circles.setVisibility(View.GONE);
                // -1 marks summary cards in the tag, while day cards store their idTag.
                view.setTag(R.id.card_date, -1);

            } else if (item.is_total) { //Print total late time.

                card_date.setText(printLateTime(item.total, item.count));

                circles.setVisibility(View.GONE);
                view.setTag(R.id.card_date, -1);

            } else if (item.is_absence) { //Print single absence card.

                card_date.setText(item.date);
                circles.setVisibility(View.VISIBLE);

                // Absence cards hide the late-minutes label.
                late_m.setVisibility(View.GONE);
                view.setTag(R.id.card_date, item.idTag);

            } else { //print attendance, leave and late times and their colors.

                card_date.setText(item.date);
                circles.setVisibility(View.VISIBLE);

                in_time.setText(item.attend);
                ex_out_time.setText(item.ex_leave);
                out_time.setText(item.leave);
                // Formats the late minutes with the device's default locale, so digits follow its
                // numbering system.
                late_time.setText(String.format(Locale.getDefault(), "%d", item.late));

                in_time_back.setBackgroundResource(item.attend_col);
                out_time_back.setBackgroundResource(item.leave_col);
                late_time_back.setBackgroundResource(item.late_col);

                view.setTag(R.id.card_date, item.idTag);
            }
        }

        return view;
    }

    public String printAbsDays(int total){

        Resources res = mContext.getResources();
        String day = res.getString(R.string.day);

        // Zero returns the no-absence message on its own, with no count.
        if (total == 0)
            return res.getString(R.string.no_absence);
        else {
            // A total of 1 keeps R.string.day, 2 uses day_2, 3 to 10 uses day_3_10 and anything
            // above 10 uses days; e.g. 5 gives the total_absence text, ": 5 " and day_3_10.
            if (total == 2)
                day = res.getString(R.string.day_2);
            else if (total >= 3 && total <= 10)
                day = res.getString(R.string.day_3_10);
            else if (total > 10)
                day = res.getString(R.string.days);
        }

        String totalString = res.getString(R.string.total_absence) + ": " + String.format(Locale.getDefault(), "%d", total);

        return totalString + " " + day;
    }

    public String printLateTime(int minutes, int count){
        int hours, restMins;
        String time, totalLate;
        Resources res = mContext.getResources();

        // Only when both are zero is the no-days text used; minutes 0 with count 3 falls through
        // to the last branch and prints "0" followed by R.string.minute, since restMins 0 matches
        // no word-form test.
        if (minutes == 0 && count == 0)
            totalLate = res.getString(R.string.no_days);

        else {
            String hour = res.getString(R.string.hour),
                    minute = res.getString(R.string.minute),
                    and = res.getString(R.string.and);

            totalLate = res.getString(R.string.total_late) + ": ";

            // Splits the minutes into whole hours and leftover minutes, e.g. 135 gives hours 2 and
            // restMins 15, which takes the first branch: "2 hour_2 and 15 minutes".
            hours = minutes / 60;
            restMins = minutes % 60;

            String hourNum = String.format(Locale.getDefault(), "%d", hours),
                    minutesNum = String.format(Locale.getDefault(), "%d", restMins);

            if (hours > 0 && (restMins > 0)) { //there is hour(s) and minute(s).

                // Same count-to-word-form rule as printAbsDays, applied to hours.
                if (hours == 2)
                    hour = res.getString(R.string.hour_2);
                else if (hours >= 3 && hours <= 10)
                    hour = res.getString(R.string.hour_3_10);
                else if (hours > 10)
                    hour = res.getString(R.string.hours);

                // The same rule applied to the leftover minutes.
                if (restMins == 2)
                    minute = res.getString(R.string.minute_2);
                else if (restMins >= 3 && restMins <= 10)
                    minute = res.getString(R.string.minute_3_10);
                else if (restMins > 10)
                    minute = res.getString(R.string.minutes);

                time =  hourNum + " " + hour + " "
                        + and + " " + minutesNum + " " + minute;

                totalLate = totalLate + time;
            }
            else if (hours > 0) {

                // Whole hours with no leftover, e.g. 120 gives "2" followed by hour_2.
                if (hours == 2)
                    hour = res.getString(R.string.hour_2);
                else if (hours >= 3 && hours <= 10)
                    hour = res.getString(R.string.hour_3_10);
                else if (hours > 10)
                    hour = res.getString(R.string.hours);

                time = hourNum + " " + hour;
                totalLate = totalLate + time;

            } else {

                // Under an hour, e.g. 45 gives "45" followed by R.string.minutes.
                if (restMins == 2)
                    minute = res.getString(R.string.minute_2);
                else if (restMins >= 3 && restMins <= 10)
                    minute = res.getString(R.string.minute_3_10);
                else if (restMins > 10)
                    minute = res.getString(R.string.minutes);

                time = minutesNum + " " + minute;
                totalLate = totalLate + time;
            }
        }

        return totalLate;
    }
}
