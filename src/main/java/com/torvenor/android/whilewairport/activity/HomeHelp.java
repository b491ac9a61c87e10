/*
 * Shows a five-page help sequence one page at a time inside a scrolling content area. onCreate
 * looks up the views and wires the back and next buttons. Those buttons move a shared page index
 * within 0 to NUM_SCREENS - 1 and then call setScreen. setScreen clears the content area and
 * rebuilds it for the current index from the matching string array and drawables, then sets which
 * navigation buttons can be pressed. The view fields must be looked up before setScreen runs,
 * because it writes to them.
 */
package com.torvenor.android.whilewairport.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class HomeHelp extends BaseActivity {
	/**
	 * Count of help pages. Indices run from 0 to NUM_SCREENS - 1, so the last page is 4, and the
	 * switch in setScreen has one case per index.
	 */
	private static final int NUM_SCREENS = 5;
	private TextView mTvTitle;
	private LinearLayout mLayout_content;
	private Button mBtBack;
	private Button mBtNext;
	/**
	 * Zero-based index of the page on display. The button handlers keep it in range before each
	 * rebuild.
	 */
	private int mNumScreen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_help);
		final TextView tvTitle = ((TextView) findViewById(R.id.header_title_screen));
		tvTitle.setText(R.string.home_row_help);
		mNumScreen = 0;
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		mLayout_content = (LinearLayout) findViewById(R.id.layout_content);
		mBtBack = (Button) findViewById(R.id.bt_back);
		mBtNext = (Button) findViewById(R.id.bt_next);
		// Draws page 0 once the view fields are set, so the first page appears before any click.
		setScreen();

		findViewById(R.id.bt_back).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Clamped at 0, so a press on the first page redraws it unchanged instead
						// of making the index negative.
						if (mNumScreen > 0) {
							mNumScreen--;
						}
						setScreen();
					}
				});

		findViewById(R.id.bt_next).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Stops at the last index, 4. A press there redraws page 4 rather than
						// moving to an index the switch has no case for.
						if (mNumScreen < NUM_SCREENS - 1) {
							mNumScreen++;
						}
						setScreen();
					}
				});
	}

	protected void setScreen() {

		// Old views are removed first, so each call shows only the current page instead of
		// appending to the previous one.
		mLayout_content.removeAllViews();
		ScrollView sv = (ScrollView) findViewById(R.id.scrollView1);
		// Scrolls back to the top so a new page does not open at the scroll position left by the
		// last one.
		sv.fullScroll(ScrollView.FOCUS_UP);

		TextView tv1 = new TextView(this);
		tv1.setTextColor(getResources().getColor(R.color.black));
		TextView tv2 = new TextView(this);
		tv2.setTextColor(getResources().getColor(R.color.black));
		ImageView img1 = new ImageView(this);
		ImageView img2 = new ImageView(this);
		mTvTitle.setTextSize(24);

		// Each page reads its own string array. Element 0 is the heading, and elements 1 and 2 are
		// the paragraphs placed before the first and second image; for example page 1 adds text
		// [1], image 1, text [2], image 2.
		switch (mNumScreen) {
		case 0:
			mTvTitle.setText(getResources().getStringArray(R.array.faq_screen_1)[0]);
			mTvTitle.setGravity(Gravity.CENTER);
			tv1.setTextColor(getResources().getColor(R.color.black));
			tv1.setText(getResources().getStringArray(R.array.faq_screen_1)[1]);
			mLayout_content.addView(tv1);
			break;
		case 1:
			mTvTitle.setText(getResources().getStringArray(R.array.faq_screen_2)[0]);
			mTvTitle.setGravity(Gravity.CENTER);
			tv1.setTextColor(getResources().getColor(R.color.black));
			tv1.setText(getResources().getStringArray(R.array.faq_screen_2)[1]);
			mLayout_content.addView(tv1);
			img1.setImageDrawable(getResources().getDrawable(
					R.drawable.faq_screen2_image1));
			// 15 pixels of padding above and below separate the image from the text around it.
			img1.setPadding(0, 15, 0, 15);
			mLayout_content.addView(img1);
			tv2.setTextColor(getResources().getColor(R.color.black));
			tv2.setText(getResources().getStringArray(R.array.faq_screen_2)[2]);
			mLayout_content.addView(tv2);
			img2.setImageDrawable(getResources().getDrawable(
					R.drawable.faq_screen2_image2));
			img2.setPadding(0, 15, 0, 15);
			mLayout_content.addView(img2);
			break;
		case 2: {
			mTvTitle.setText(getResources().getStringArray(R.array.faq_screen_3)[0]);
			mTvTitle.setGravity(Gravity.CENTER);
			TextView tv11 = new TextView(this);
			tv11.setTextColor(getResources().getColor(R.color.black));
			tv11.setText(getResources().getStringArray(R.array.faq_screen_3)[1]);
			mLayout_content.addView(tv11);
			ImageView img11 = new ImageView(this);
			img11.setImageDrawable(getResources().getDrawable(
					R.drawable.faq_screen3_image1));
			img11.setPadding(0, 15, 0, 15);
			mLayout_content.addView(img11);
			break;
		}
		case 3: {
			mTvTitle.setText(getResources().getStringArray(R.array.faq_screen_4)[0]);
			mTvTitle.setGravity(Gravity.CENTER);
			tv1 = new TextView(this);
			tv1.setTextColor(getResources().getColor(R.color.black));
			tv1.setText(getResources().getStringArray(R.array.faq_screen_4)[1]);
			mLayout_content.addView(tv1);
			ImageView img11 = new ImageView(this);
			img11.setImageDrawable(getResources().getDrawable(
					R.drawable.faq_screen4_image1));
			img11.setPadding(0, 15, 0, 15);
			mLayout_content.addView(img11);
			tv2.setTextColor(getResources().getColor(R.color.black));
			tv2.setText(getResources().getStringArray(R.array.faq_screen_4)[2]);
			mLayout_content.addView(tv2);
			img2.setImageDrawable(getResources().getDrawable(
					R.drawable.faq_screen4_image2));
			img2.setPadding(0, 15, 0, 15);
			mLayout_content.addView(img2);
			break;
		}
		case 4:
			mTvTitle.setText(getResources().getStringArray(R.array.faq_screen_5)[0]);
			mTvTitle.setTextSize(24);
			mTvTitle.setGravity(Gravity.CENTER);
			tv1.setTextColor(getResources().getColor(R.color.black));
			tv1.setText(getResources().getStringArray(R.array.faq_screen_5)[1]);
			mLayout_content.addView(tv1);
			break;
		default:
			break;
		}
		// At either end only the button that would leave the range is turned off, and the middle
		// branch turns both back on. Each press moves one page, so an end page is always reached
		// from a middle page where both were enabled, and the other button stays on.
		if (mNumScreen == 0) {
			mBtBack.setEnabled(false);
			mBtBack.setClickable(false);
		} else if (mNumScreen == NUM_SCREENS - 1) {
			mBtNext.setEnabled(false);
			mBtNext.setClickable(false);
		} else {
			mBtBack.setEnabled(true);
			mBtBack.setClickable(true);
			mBtNext.setEnabled(true);
			mBtNext.setClickable(true);
		}
	}
}
