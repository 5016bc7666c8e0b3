package com.belrebex.catcheye.BluRiver;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Month grid built into a LinearLayout: a row of weekday names, then six weeks of day cells.
 * Days with a nonzero record state are drawn in the selected colours.
 */
public class gsCalendar {
	public static class gsCalendarColorParam {
		public int m_cellColor;
		public int m_textColor;
		public int m_sundayTextColor;
		public int m_saturdayTextColor;
		public int m_lineColor;
		public int m_topCellColor;
		public int m_topTextColor;
		public int m_topSundayTextColor;
		public int m_topSaturdatTextColor;
	}

	private static final String[] WEEK_NAMES = { "S", "M", "T", "W", "T", "F", "S" };

	public Calendar m_Calendar;

	private Context m_context;
	private LinearLayout m_layout;
	private gsCalendarColorParam m_colorParam = new gsCalendarColorParam();
	private int m_width;
	private int m_height;
	private int m_topCellSize;
	private TextView[] m_viewTarget;
	private int m_selTextColor;
	private int m_selCellColor;
	private int[] m_recordState = new int[32];
	private TextView[] m_cells = new TextView[42];

	public gsCalendar(Context context, LinearLayout ll) {
		m_context = context;
		m_layout = ll;
		m_Calendar = Calendar.getInstance();
		m_Calendar.set(Calendar.DAY_OF_MONTH, 1);
	}

	public void setColorParam(gsCalendarColorParam param) {
		m_colorParam = param;
	}

	public void setBackground(Drawable background) {
		m_layout.setBackgroundDrawable(background);
	}

	public void setCalendarSize(int width, int height) {
		m_width = width;
		m_height = height;
	}

	public void setTopCellSize(int size) {
		m_topCellSize = size;
	}

	/**
	 * btns[2] moves a month back and btns[3] a month on; the other slots may be null.
	 */
	public void setControl(Button[] btns) {
		btns[2].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_Calendar.add(Calendar.MONTH, -1);
				printView();
				myClickBtnPreMonth();
			}
		});
		btns[3].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_Calendar.add(Calendar.MONTH, 1);
				printView();
				myClickBtnNextMonth();
			}
		});
	}

	/**
	 * tvs[0] shows the year and tvs[1] the month.
	 */
	public void setViewTarget(TextView[] tvs) {
		m_viewTarget = tvs;
	}

	public void initCalendar() {
		m_layout.removeAllViews();
		m_layout.setOrientation(LinearLayout.VERTICAL);
		m_layout.setBackgroundColor(m_colorParam.m_lineColor);
		int cellWidth = m_width / 7;
		int cellHeight = (m_height - m_topCellSize) / 6;

		LinearLayout top = new LinearLayout(m_context);
		for (int i = 0; i < 7; i++) {
			TextView tv = newCell(cellWidth, m_topCellSize);
			tv.setText(WEEK_NAMES[i]);
			tv.setBackgroundColor(m_colorParam.m_topCellColor);
			tv.setTextColor(i == 0 ? m_colorParam.m_topSundayTextColor
					: i == 6 ? m_colorParam.m_topSaturdatTextColor : m_colorParam.m_topTextColor);
			top.addView(tv);
		}
		m_layout.addView(top);

		for (int week = 0; week < 6; week++) {
			LinearLayout row = new LinearLayout(m_context);
			for (int i = 0; i < 7; i++) {
				TextView tv = newCell(cellWidth, cellHeight);
				tv.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Integer day = (Integer) v.getTag();
						if (day != null)
							myClickEvent(m_Calendar.get(Calendar.YEAR), m_Calendar.get(Calendar.MONTH), day);
					}
				});
				m_cells[week * 7 + i] = tv;
				row.addView(tv);
			}
			m_layout.addView(row);
		}
		printView();
	}

	public void setSelectedDayTextColor(int color) {
		m_selTextColor = color;
	}

	/**
	 * Recorded days are drawn in cellColor; the event colour has no use here.
	 */
	public void setSelectedDay(int cellColor, int cellEvtColor) {
		m_selCellColor = cellColor;
		printView();
	}

	/**
	 * state[day] for days 1..31 of the shown month; nonzero marks a recorded day.
	 */
	public void setRecordState(int[] state) {
		m_recordState = state;
		printView();
	}

	/**
	 * month counts from 1.
	 */
	public void setMonth(int year, int month) {
		m_Calendar.set(year, month - 1, 1);
		printView();
	}

	public void myClickEvent(int yyyy, int MM, int dd) {
	}

	public void myClickBtnPreMonth() {
	}

	public void myClickBtnNextMonth() {
	}

	private TextView newCell(int width, int height) {
		TextView tv = new TextView(m_context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width - 1, height - 1);
		lp.setMargins(0, 0, 1, 1);
		tv.setLayoutParams(lp);
		tv.setGravity(Gravity.CENTER);
		return tv;
	}

	private void printView() {
		if (m_cells[0] == null)
			return;
		if (m_viewTarget != null) {
			m_viewTarget[0].setText(String.valueOf(m_Calendar.get(Calendar.YEAR)));
			m_viewTarget[1].setText(String.valueOf(m_Calendar.get(Calendar.MONTH) + 1));
		}
		// Day 1 sits under its weekday in the first row.
		int first = m_Calendar.get(Calendar.DAY_OF_WEEK) - 1;
		int days = m_Calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int i = 0; i < 42; i++) {
			TextView tv = m_cells[i];
			int day = i - first + 1;
			if (day < 1 || day > days) {
				tv.setText("");
				tv.setTag(null);
				tv.setBackgroundColor(m_colorParam.m_cellColor);
				continue;
			}
			tv.setText(String.valueOf(day));
			tv.setTag(day);
			if (day < m_recordState.length && m_recordState[day] != 0) {
				tv.setBackgroundColor(m_selCellColor);
				tv.setTextColor(m_selTextColor);
			} else {
				tv.setBackgroundColor(m_colorParam.m_cellColor);
				tv.setTextColor(i % 7 == 0 ? m_colorParam.m_sundayTextColor
						: i % 7 == 6 ? m_colorParam.m_saturdayTextColor : m_colorParam.m_textColor);
			}
		}
	}
}
