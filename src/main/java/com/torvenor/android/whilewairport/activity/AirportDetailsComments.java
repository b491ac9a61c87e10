/*
 * Shows an airport's comments inside a tab of a TabActivity and loads them off the UI thread with
 * the GetComments task. onCreate reads the airport from the intent and starts the task. The
 * refresh menu item and a successful return from AddComment (request code 32) each start a fresh
 * task. fillData runs in the background, fetches per-category counts and builds either a flat
 * CommentAdapter or a grouped GroupAdapter. onPostExecute then shows one of them or an empty-state
 * hint, updates the tab title, and leaves mGroup telling onListItemClick whether rows are
 * categories.
 */
package com.torvenor.android.whilewairport.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.torvenor.android.exceptions.NetworkConnetionException;
import com.torvenor.android.whilewairport.adapter.CommentAdapter;
import com.torvenor.android.whilewairport.adapter.GroupAdapter;
import com.torvenor.android.whilewairport.model.Airport;
import com.torvenor.android.whilewairport.model.Comment;
import com.torvenor.android.whilewairport.model.Group;
import com.torvenor.android.whilewairport.sync.WithingsAPI;
import com.torvenor.android.whilewairport.utils.ActivitiyID;
import com.torvenor.android.whilewairport.utils.Utils;
import com.torvenor.android.whilewairport.utils.WWLog;

import java.util.ArrayList;
import java.util.List;

public class AirportDetailsComments extends ListActivity {

	/**
	 * Per-category comment counts, first taken from the intent's "comments" extra and then
	 * replaced by each fillData run.
	 */
	private List<Group> mGroups;

	/**
	 * Backs mCommentsA and is rebuilt from scratch on each fillData, so a refresh does not append
	 * to the old list.
	 */
	List<Comment> mComments;
	/**
	 * The most recent load task, which finish() cancels; each refresh replaces this reference, so
	 * only the latest task is cancelled.
	 */
	GetComments mGetComments;
	private CommentAdapter mCommentsA;
	private GroupAdapter mGCommentsA;

	private boolean enterTask;
	/**
	 * True when rows are category groups (20 or more comments); onListItemClick acts only in that
	 * mode.
	 */
	private boolean mGroup;

	private Airport mAirport;

	private Button mBtAddComment;

	private LinearLayout mLinearlayout;

	private String TAG = null;
	private Context mCtx;
	private LinearLayout progressBarLayout;
	private WhileWairport mMyApp;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		mMyApp = (WhileWairport) getApplicationContext();
		mCtx = this;
		TAG = "AirportDetailsComments";

		setContentView(R.layout.listview_normal_scroll);

		progressBarLayout = (LinearLayout)findViewById(R.id.progress_bar_layout);

		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLinearlayout = (LinearLayout) findViewById(R.id.list_items);
		// The add button is inflated by hand and inserted at the top of list_items; it stays
		// hidden until onPostExecute sets a non-empty adapter.
		mBtAddComment = (Button) li.inflate(R.layout.bt_yellow, null);
		LinearLayout.LayoutParams lyp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		lyp1.gravity = Gravity.RIGHT;
		lyp1.setMargins(0, 0, 0, 4);
		mBtAddComment.setLayoutParams(lyp1);
		mBtAddComment.setText(getString(R.string.addcomment_bt_add));
		mBtAddComment.setVisibility(View.GONE);

		mBtAddComment.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Request code 32 must match the check in onActivityResult so that a saved comment
				// triggers a reload.
				if (mMyApp.isUserLogged()) {
					Intent intent = new Intent(AirportDetailsComments.this, AddComment.class);
					Bundle bundleIt = new Bundle();
					bundleIt.putSerializable("airport", mAirport);
					intent.putExtras(bundleIt);
					startActivityForResult(intent, 32);
				} else {
					Dialog loginDialog = Utils.getLoginDialog(AirportDetailsComments.this);
					loginDialog.show();
				}
			}
		});
		mLinearlayout.addView(mBtAddComment, 0);

		// This is read after the listener is built, which works because the listener only reads
		// mAirport when clicked; getExtras() must be non-null here.
		mAirport = (Airport) getIntent().getExtras().getSerializable("airport");

		mGroups = (List<Group>) getIntent().getSerializableExtra("comments");
		mGetComments = new GetComments();
		mGetComments.execute();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads only when AddComment reports RESULT_OK, so a cancelled add leaves the list as it
		// is.
		if (requestCode == 32 && resultCode == RESULT_OK) {
			mGetComments = new GetComments();
			mGetComments.execute();
		}
	}

	@Override
	public void finish() {
		// Cancelling keeps onPostExecute from running against the views of a finishing activity.
		if (mGetComments != null) {
			mGetComments.cancel(true);
		}
		super.finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, ActivitiyID.AIRPORT_DETAIL_COMMENTS, Menu.NONE, R.string.common_submenu_refresh).setIcon(
				R.drawable.ic_menu_refresh);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case ActivitiyID.AIRPORT_DETAIL_COMMENTS :
			mGetComments = new GetComments();
			mGetComments.execute();
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		List<Group> childGroup = new ArrayList<Group>();
		ViewGroup vg = (ViewGroup) v;
		// The row must be a ViewGroup whose first child is a ViewGroup whose first child is a
		// TextView, carrying the category key as its tag and the label as its text; groupType 0
		// marks a comment group for ActivityGroupDetail.
		if(mGroup){
			ViewGroup vc = (ViewGroup) vg.getChildAt(0);
			String category = (String) vc.getChildAt(0).getTag();
			Bundle bundleIt = new Bundle();
			bundleIt.putSerializable("airport", mAirport);
			bundleIt.putString("category_label", ((TextView)vc.getChildAt(0)).getText().toString());
			bundleIt.putString("category", category);
			bundleIt.putInt("groupType", 0);
			Intent intent = new Intent(this, ActivityGroupDetail.class);
			intent.putExtras(bundleIt);
			startActivity(intent);
			
		}

	}

	private void showDialog(String str, Context ctx) {

		// Skipped while the activity is finishing, so no dialog is raised over a screen that is
		// going away.
		if (!isFinishing()) {

			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setMessage(str).setCancelable(false).setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}

	}

	/**
	 * Runs on the background thread and writes mGroups, mComments, mGroup and the adapters for
	 * onPostExecute to read. On a NetworkConnetionException both adapters are nulled, so
	 * onPostExecute falls through to the error dialog, and a NOT_LOGGED message triggers relogin.
	 */
	private boolean fillData(String airportID, int limit2get) {

		try {
			enterTask = false;
			mGroups = WithingsAPI.getInstance().getNumCommentsAtAirport(airportID, mMyApp);
			WWLog.d(TAG, "numero de grupos="+ mGroups.size());

			mComments = new ArrayList<Comment>();

			int sizeComments =0;
			
			// The total is the sum of the group counts: groups of 5, 8 and 6 give 19, which is
			// under 20, so the comments are listed directly. The total is also stored on mAirport
			// for the tab title.
			for (Group g : mGroups){
				sizeComments +=g.getNum();
			}
			mAirport.setNumComments(sizeComments);

			// Few comments are listed directly, many are shown grouped
			if (sizeComments < 20) {
				mGroup = false;
				List<Comment> listCommentsAll = WithingsAPI.getInstance().getAirportComments(mAirport, "", mMyApp);
				for (Comment t : listCommentsAll)
					mComments.add(t);
				mCommentsA = new CommentAdapter(mCtx, R.layout.row_airport_comments, mComments, mMyApp.isUserLogged(), this);
				
			} else {
				mGroup = true;
				mGCommentsA = new GroupAdapter(this, R.layout.row_group, mGroups);
				mGCommentsA.setmTypeItems(getString(R.string.airportdetails_group_comments));

			}

			return true;
		} catch (NetworkConnetionException nce) {
			nce.printStackTrace();
			mCommentsA = null;
			mGCommentsA = null;
			if (nce.getMessage() != null && nce.getMessage().equals(NetworkConnetionException.NOT_LOGGED)) {
				mMyApp.relogin(this);
			}
			WWLog.d(TAG, "Excepcion no conocida en fillData" + nce.toString());
		}
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private class GetComments extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			fillData(mAirport.getId(), 5);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (progressBarLayout != null) {

				progressBarLayout.setVisibility(View.GONE);
			}

			// The cast assumes the activity is hosted by a TabActivity, with the comments tab at
			// index 2 and its title TextView as child 1.
			if (mAirport != null && mAirport.getNumComments() > 0) {
				TabHost tabHost = ((TabActivity) getParent()).getTabHost();
				ViewGroup vg = (ViewGroup) tabHost.getTabWidget().getChildTabViewAt(2);
				TextView tv = (TextView) vg.getChildAt(1);
				tv.setText(getResources().getString(R.string.airportdetails_spec_comments) + " ("
						+ mAirport.getNumComments() + ")");
			}

			// Java binds && before ||, so this reads as "flat adapter empty" or "group adapter
			// empty". Either case swaps in the hint layout, which drops the add button along with
			// the old layout. The hint link then offers the same AddComment-or-login path.
			if (mCommentsA != null && mCommentsA.getCount() == 0 || mGCommentsA != null
					&& mGCommentsA.getCount() == 0) {
				setContentView(R.layout.listview_hint);
				ViewStub noItemsView = (ViewStub) findViewById(R.id.no_items);
				ListView listView = (ListView) findViewById(android.R.id.list);
				listView.setEmptyView(noItemsView);

				TextView tv = (TextView) findViewById(R.id.hint_message);
				tv.setText(getString(R.string.comments_hint_airport));

				TextView tvlink = (TextView) findViewById(R.id.hint_link);
				tvlink.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (mMyApp.isUserLogged()) {
							Intent intent = new Intent(AirportDetailsComments.this, AddComment.class);
							Bundle bundleIt = new Bundle();
							bundleIt.putSerializable("airport", mAirport);
							intent.putExtras(bundleIt);
							startActivityForResult(intent, 32);
						} else {
							Dialog loginDialog = Utils.getLoginDialog(AirportDetailsComments.this);
							loginDialog.show();
						}
					}
				});
				SpannableString content = new SpannableString(getString(R.string.comments_hint));
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				tvlink.setText(content);

			} else if (mGCommentsA != null && mGroup == true) {

				// Group mode: rows are categories, and clicking one opens ActivityGroupDetail.
				setListAdapter(mGCommentsA);
				mBtAddComment.setVisibility(View.VISIBLE);

				WWLog.i(TAG, "coloca group adapter");
			} else if (mCommentsA != null && mCommentsA.getCount() > 0) {

				setListAdapter(mCommentsA);
				mBtAddComment.setVisibility(View.VISIBLE);

				WWLog.i(TAG, "coloca comment adapter");

			} else {
				// Reached when both adapters are null, as after a failed load; the dialog uses the
				// parent activity as its context.
				AirportDetailsComments.this.showDialog(getString(R.string.common_error_adapter),  getParent());
			}
		}

	}
}
