/*
 * Builds one page of a three-step settings wizard: the attendance time window, the leave time
 * window, or the set of work days. The page number arrives through the argument bundle set by
 * create and is read back in onCreate. onCreateView then loads the saved "H:M" times and the
 * "|"-separated work-day list from default shared preferences and sets the pickers and checkboxes
 * from them. It hides the two layout groups that do not belong to this page. Only the visible
 * page's widgets get listeners, and each listener writes its change straight back to the same
 * preference keys.
 */
package com.torvoria.attendancemanager;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

/**
 * A fragment representing a single step in a wizard. Depending on the page
 * number it shows the attendance times, the leave times or the work days.
 * 
 * <p>
 * This class is used by the {@link ScreenSlideActivity}.
 * </p>
 */
public class ScreenSlidePageFragment extends Fragment {
	/**
	 * The argument key for the page number this fragment represents.
	 */
	public static final String ARG_PAGE = "page";

	/**
	 * The fragment's page number, which is set to the argument value for
	 * {@link #ARG_PAGE}.
	 */
	private int mPageNumber;

	/**
	 * Factory method for this fragment class. Constructs a new fragment for the
	 * given page number.
	 */
	public static ScreenSlidePageFragment create(int pageNumber) {
		// The page number goes into the argument bundle rather than a field so that it survives
		// when the framework destroys and recreates the fragment; onCreate reads it back from
		// there.
		ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, pageNumber);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The framework recreates fragments through this public no-argument constructor, so the page
	 * number must come from the arguments and never from constructor parameters.
	 */
	public ScreenSlidePageFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Bundle.getInt returns 0 when the key is missing, which would show the first page. If the
		// fragment was built with this constructor and setArguments was never called, getArguments
		// is null and this line throws.
		mPageNumber = getArguments().getInt(ARG_PAGE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The listeners below also use this prefs object and write back to the keys read here, so
		// a page built later shows the last value the user picked.
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		// The defaults apply only when a key has never been saved. Every time is stored as hours
		// and minutes joined by a colon.
		String attend_end_time = prefs.getString("attendance_end_time", "8:30");
		String attendance_start_time = prefs.getString("attendance_start_time", "7:30");
		String leave_end_time = prefs.getString("leave_end_time", "15:45");
		String leave_start_time = prefs.getString("leave_start_time", "14:45");

		// Each time string is split on ":" with hours at index 0 and minutes at index 1; "7:30"
		// gives 7 and 30. A stored value without a colon throws ArrayIndexOutOfBoundsException at
		// index 1, and a non-numeric part throws NumberFormatException.
		int attendance_start_time_hours = Integer.parseInt(attendance_start_time
				.split(":")[0]);
		int attendance_start_time_minutes = Integer.parseInt(attendance_start_time
				.split(":")[1]);

		int leave_end_time_hours = Integer.parseInt(leave_end_time.split(":")[0]);
		int leave_end_time_minutes = Integer
				.parseInt(leave_end_time.split(":")[1]);

		int attend_end_time_hours = Integer.parseInt(attend_end_time.split(":")[0]);
		int attend_end_time_minutes = Integer
				.parseInt(attend_end_time.split(":")[1]);

		int leave_start_time_hours = Integer.parseInt(leave_start_time.split(":")[0]);
		int leave_start_time_minutes = Integer.parseInt(leave_start_time
				.split(":")[1]);

		// Inflate the layout resource that'll be returned
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_screen_slide_page, container, false);

		// Three containers, one per page: liner1 holds the attendance pickers, liner2 the leave
		// pickers and liner3 the day checkboxes, judging by which group each branch below keeps
		// visible.
		LinearLayout liner1 = (LinearLayout) rootView.findViewById(R.id.liner1);

		LinearLayout liner2 = (LinearLayout) rootView.findViewById(R.id.liner2);

		LinearLayout liner3 = (LinearLayout) rootView.findViewById(R.id.liner3);

		CheckBox checkbox_sun = (CheckBox) rootView.findViewById(R.id.checkbox_sun);

		CheckBox checkbox_mon = (CheckBox) rootView.findViewById(R.id.checkbox_mon);

		CheckBox checkbox_tue = (CheckBox) rootView.findViewById(R.id.checkbox_tue);

		CheckBox checkbox_wed = (CheckBox) rootView.findViewById(R.id.checkbox_wed);

		CheckBox checkbox_thu = (CheckBox) rootView.findViewById(R.id.checkbox_thu);

		CheckBox checkbox_fri = (CheckBox) rootView.findViewById(R.id.checkbox_fri);

		CheckBox checkbox_sat = (CheckBox) rootView.findViewById(R.id.checkbox_sat);

		TextView intro_header = (TextView) rootView.findViewById(R.id.intro_header);

		TextView header = (TextView) rootView.findViewById(R.id.header);

		TextView footer = (TextView) rootView.findViewById(R.id.footer);

		TimePicker start_attend = (TimePicker) rootView.findViewById(R.id.start_attend);

		TimePicker end_attend = (TimePicker) rootView.findViewById(R.id.end_attend);

		TimePicker start_leave = (TimePicker) rootView.findViewById(R.id.start_leave);

		TimePicker end_leave = (TimePicker) rootView.findViewById(R.id.end_leave);

		// Both arrays are indexed from 0 = Sunday to 6 = Saturday, matching the checkbox order.
		// The names are only labels, while the values are what gets written into the stored
		// work-day string.
		String[] days_names = getResources().getStringArray(R.array.weak_days_names);

		final String[] work_days_values = getResources().getStringArray(
				R.array.weak_days_values);

		checkbox_sun.setText(days_names[0]);
		checkbox_mon.setText(days_names[1]);
		checkbox_tue.setText(days_names[2]);
		checkbox_wed.setText(days_names[3]);
		checkbox_thu.setText(days_names[4]);
		checkbox_fri.setText(days_names[5]);
		checkbox_sat.setText(days_names[6]);

		// Days are found by plain substring search for fixed three-letter codes, so the order and
		// separators in the stored string do not matter here.
		String work_days_from_prefs = prefs.getString("work_days",
				"Sun|Mon|Tue|Wed|Thu");

		if (work_days_from_prefs.contains("Sun")) {
			checkbox_sun.setChecked(true);
		}
		if (work_days_from_prefs.contains("Mon")) {
			checkbox_mon.setChecked(true);
		}
		if (work_days_from_prefs.contains("Tue")) {
			checkbox_tue.setChecked(true);
		}
		if (work_days_from_prefs.contains("Wed")) {
			checkbox_wed.setChecked(true);
		}
		if (work_days_from_prefs.contains("Thu")) {
			checkbox_thu.setChecked(true);
		}
		if (work_days_from_prefs.contains("Fri")) {
			checkbox_fri.setChecked(true);
		}
		if (work_days_from_prefs.contains("Sat")) {
			checkbox_sat.setChecked(true);
		}

		// All four pickers are filled on every page, even the hidden ones. Only the pickers of the
		// visible page get listeners, so changes can be saved from that page alone.
		start_leave.setCurrentHour(leave_start_time_hours);
		start_leave.setCurrentMinute(leave_start_time_minutes);

		end_leave.setCurrentHour(leave_end_time_hours);
		end_leave.setCurrentMinute(leave_end_time_minutes);

		start_attend.setCurrentHour(attendance_start_time_hours);
		start_attend.setCurrentMinute(attendance_start_time_minutes);

		end_attend.setCurrentHour(attend_end_time_hours);
		end_attend.setCurrentMinute(attend_end_time_minutes);

		// mPageNumber is zero-based, so the branches cover pages 0, 1 and 2. Any other value keeps
		// all three groups visible and attaches no listeners.
		if ((mPageNumber + 1) == 1) {
			liner2.setVisibility(View.GONE);
			liner3.setVisibility(View.GONE);
			intro_header.setVisibility(View.VISIBLE);
			intro_header.setText(getString(R.string.step00, mPageNumber + 1));
			header.setText(getString(R.string.step1, mPageNumber + 1));
			footer.setText(getString(R.string.step01, mPageNumber + 1));

			// The listener ignores the hour and minute it is passed and reads them back from the
			// picker. They are joined without zero padding, so 07:05 is saved as "7:5", which the
			// parsing above turns back into 7 and 5.
			start_attend.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

				@Override
				public void onTimeChanged(TimePicker arg0, int hour, int minute) {

					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("attendance_start_time", start_attend.getCurrentHour()
							+ ":" + start_attend.getCurrentMinute());
					editor.commit();

				}
			});

			end_attend.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

				@Override
				public void onTimeChanged(TimePicker arg0, int hour, int minute) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("attendance_end_time", end_attend.getCurrentHour()
							+ ":" + end_attend.getCurrentMinute());
					editor.commit();
				}
			});
		}

		else if ((mPageNumber + 1) == 2) {
			// The leave page hides the attendance and work-day groups and the intro header, which
			// only the first page shows.
			liner1.setVisibility(View.GONE);
			liner3.setVisibility(View.GONE);
			intro_header.setVisibility(View.GONE);
			header.setText(getString(R.string.step2, mPageNumber + 1));
			footer.setText(getString(R.string.step02, mPageNumber + 1));

			// These save the leave window under leave_start_time and leave_end_time in the same
			// unpadded "H:M" form as the attendance pickers.
			start_leave.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

				@Override
				public void onTimeChanged(TimePicker arg0, int hour, int minute) {

					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("leave_start_time", start_leave.getCurrentHour()
							+ ":" + start_leave.getCurrentMinute());
					editor.commit();

				}
			});

			end_leave.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

				@Override
				public void onTimeChanged(TimePicker arg0, int hour, int minute) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("leave_end_time", end_leave.getCurrentHour()
							+ ":" + end_leave.getCurrentMinute());
					editor.commit();

				}
			});

		} else if ((mPageNumber + 1) == 3) {
			// On the work-day page the stored string is rebuilt from the checkbox state, and every
			// later click updates it.
			liner1.setVisibility(View.GONE);
			liner2.setVisibility(View.GONE);
			intro_header.setVisibility(View.GONE);
			header.setText(getString(R.string.step3, mPageNumber + 1));
			footer.setText(getString(R.string.step03, mPageNumber + 1));

			// Work days as a "|"-separated list of the checked days
			final String[] new_work_days = { "" };

			// A "|" is added only once the string is non-empty, so there is no leading separator.
			// With Sunday, Monday and Thursday checked, and values v0, v1 and v4 at those indexes,
			// the result is "v0|v1|v4". new_work_days is a one-element array so that all seven
			// click listeners can share and replace one string.
			if (checkbox_sun.isChecked() && !new_work_days[0].equals("")) {
				new_work_days[0] += "|" + work_days_values[0];
			} else if (checkbox_sun.isChecked()) {
				new_work_days[0] += work_days_values[0];
			}
			if (checkbox_mon.isChecked() && !new_work_days[0].equals("")) {
				new_work_days[0] += "|" + work_days_values[1];
			} else if (checkbox_mon.isChecked()) {
				new_work_days[0] += work_days_values[1];
			}
			if (checkbox_tue.isChecked() && !new_work_days[0].equals("")) {
				new_work_days[0] += "|" + work_days_values[2];
			} else if (checkbox_tue.isChecked()) {
				new_work_days[0] += work_days_values[2];
			}
			if (checkbox_wed.isChecked() && !new_work_days[0].equals("")) {
				new_work_days[0] += "|" + work_days_values[3];
			} else if (checkbox_wed.isChecked()) {
				new_work_days[0] += work_days_values[3];
			}
			if (checkbox_thu.isChecked() && !new_work_days[0].equals("")) {
				new_work_days[0] += "|" + work_days_values[4];
			} else if (checkbox_thu.isChecked()) {
				new_work_days[0] += work_days_values[4];
			}
			if (checkbox_fri.isChecked() && !new_work_days[0].equals("")) {
				new_work_days[0] += "|" + work_days_values[5];
			} else if (checkbox_fri.isChecked()) {
				new_work_days[0] += work_days_values[5];
			}
			if (checkbox_sat.isChecked() && !new_work_days[0].equals("")) {
				new_work_days[0] += "|" + work_days_values[6];
			} else if (checkbox_sat.isChecked()) {
				new_work_days[0] += work_days_values[6];
			}

			// When checked, the day is appended bare if the list is empty, or with a leading "|"
			// otherwise; the append is skipped when the value followed by "|" is already present.
			// When unchecked, the day is removed. The whole list is then saved.
			checkbox_sun.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
					if (cb.isChecked() && !new_work_days[0].contains(work_days_values[0] + "|")
							&& new_work_days[0].equals("")) {
						new_work_days[0] += work_days_values[0];

					} else if (cb.isChecked() && !new_work_days[0].contains(work_days_values[0] + "|")) {
						new_work_days[0] += "|" + work_days_values[0];

					}
					if (!cb.isChecked()) {
						// Wrap in separators so the day is removed wherever it is in the list
						String days = ("|" + new_work_days[0] + "|").replace("|" + work_days_values[0] + "|", "|");
						// Example: removing v1 from "v0|v1|v4" turns "|v0|v1|v4|" into "|v0|v4|",
						// and stripping the outer separators gives "v0|v4". Removing the only
						// entry v0 leaves "|", whose length of 1 yields "". An empty list gives
						// "||", and substring(1, 1) is also "".
						new_work_days[0] = days.length() > 1 ? days.substring(1, days.length() - 1) : "";
					}

					// commit writes synchronously and stores the whole list each time, so the
					// preference always matches the shared string after a click.
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("work_days", new_work_days[0]);
					editor.commit();

				}
			});
			// Same add and remove logic as the Sunday listener, applied to index 1 (Monday). Every
			// checkbox below repeats it with its own index.
			checkbox_mon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
					if (cb.isChecked() && !new_work_days[0].contains(work_days_values[1] + "|")
							&& new_work_days[0].equals("")) {
						new_work_days[0] += work_days_values[1];

					} else if (cb.isChecked() && !new_work_days[0].contains(work_days_values[1] + "|")) {
						new_work_days[0] += "|" + work_days_values[1];

					}
					if (!cb.isChecked()) {
						String days = ("|" + new_work_days[0] + "|").replace("|" + work_days_values[1] + "|", "|");
						new_work_days[0] = days.length() > 1 ? days.substring(1, days.length() - 1) : "";
					}

					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("work_days", new_work_days[0]);
					editor.commit();

				}
			});
			checkbox_tue.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
					if (cb.isChecked() && !new_work_days[0].contains(work_days_values[2] + "|")
							&& new_work_days[0].equals("")) {
						new_work_days[0] += work_days_values[2];
					} else if (cb.isChecked() && !new_work_days[0].contains(work_days_values[2] + "|")) {
						new_work_days[0] += "|" + work_days_values[2];
					}
					if (!cb.isChecked()) {
						String days = ("|" + new_work_days[0] + "|").replace("|" + work_days_values[2] + "|", "|");
						new_work_days[0] = days.length() > 1 ? days.substring(1, days.length() - 1) : "";
					}

					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("work_days", new_work_days[0]);
					editor.commit();

				}
			});
			checkbox_wed.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
					if (cb.isChecked() && !new_work_days[0].contains(work_days_values[3] + "|")
							&& new_work_days[0].equals("")) {
						new_work_days[0] += work_days_values[3];

					} else if (cb.isChecked() && !new_work_days[0].contains(work_days_values[3] + "|")) {
						new_work_days[0] += "|" + work_days_values[3];

					}
					if (!cb.isChecked()) {
						String days = ("|" + new_work_days[0] + "|").replace("|" + work_days_values[3] + "|", "|");
						new_work_days[0] = days.length() > 1 ? days.substring(1, days.length() - 1) : "";
					}

					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("work_days", new_work_days[0]);
					editor.commit();
				}
			});
			checkbox_thu.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
					if (cb.isChecked() && !new_work_days[0].contains(work_days_values[4] + "|")
							&& new_work_days[0].equals("")) {
						new_work_days[0] += work_days_values[4];

					} else if (cb.isChecked() && !new_work_days[0].contains(work_days_values[4] + "|")) {
						new_work_days[0] += "|" + work_days_values[4];

					}
					if (!cb.isChecked()) {
						String days = ("|" + new_work_days[0] + "|").replace("|" + work_days_values[4] + "|", "|");
						new_work_days[0] = days.length() > 1 ? days.substring(1, days.length() - 1) : "";
					}

					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("work_days", new_work_days[0]);
					editor.commit();

				}
			});
			checkbox_fri.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
					if (cb.isChecked() && !new_work_days[0].contains(work_days_values[5] + "|")
							&& new_work_days[0].equals("")) {
						new_work_days[0] += work_days_values[5];

					} else if (cb.isChecked() && !new_work_days[0].contains(work_days_values[5] + "|")) {
						new_work_days[0] += "|" + work_days_values[5];

					}
					if (!cb.isChecked()) {
						String days = ("|" + new_work_days[0] + "|").replace("|" + work_days_values[5] + "|", "|");
						new_work_days[0] = days.length() > 1 ? days.substring(1, days.length() - 1) : "";
					}

					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("work_days", new_work_days[0]);
					editor.commit();

				}
			});
			checkbox_sat.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
					if (cb.isChecked() && !new_work_days[0].contains(work_days_values[6] + "|")
							&& new_work_days[0].equals("")) {
						new_work_days[0] += work_days_values[6];

					} else if (cb.isChecked() && !new_work_days[0].contains(work_days_values[6] + "|")) {
						new_work_days[0] += "|" + work_days_values[6];

					}
					if (!cb.isChecked()) {
						String days = ("|" + new_work_days[0] + "|").replace("|" + work_days_values[6] + "|", "|");
						new_work_days[0] = days.length() > 1 ? days.substring(1, days.length() - 1) : "";
					}

					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("work_days", new_work_days[0]);
					editor.commit();

				}
			});

		}

		// The layout was inflated with attachToRoot false, so the fragment machinery adds this
		// view to the pager's container.
		return rootView;
	}

	/**
	 * Returns the page number represented by this fragment object.
	 */
	public int getPageNumber() {
		// The value is zero-based, as it came from create.
		return mPageNumber;
	}
}
