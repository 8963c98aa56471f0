/*
 * Runs a terminal plugin across three screens chosen by the SCREEN term parameter: a start screen
 * for any value other than 4 or 8, which opens the route list alone or jointly with an employee, a
 * route list (4), and a running-activity timer (8). On the list screen AsyncLoad calls execute()
 * off the UI thread to turn the account, activity-type and plain-text tables into one set of
 * route_t rows, group them into vf_t views and mark them from the journals; afterExecute() then
 * picks the saved or default view and gives its filtered rows to Adapter. Filter text, the view
 * chooser and GPS broadcasts all re-filter the current view through run(), which is posted on a
 * main-looper Handler. Starting or ending an activity or a joint session compiles a packet and
 * switches screen with a map of term parameters that the next screen reads back; ending an
 * activity also writes a journal line. The static job and key registries are shared by every
 * instance and reset in onCreate().
 */
package com.galnolor.mobile.terminals;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galnolor.mobile.AsyncDataLoader;
import com.galnolor.mobile.DocumentData;
import com.galnolor.mobile.Global;
import com.galnolor.mobile.JournalManager;
import com.galnolor.mobile.LabelTextView;
import com.galnolor.mobile.PacketManager;
import com.galnolor.mobile.PacketParams;
import com.galnolor.mobile.PlainText;
import com.galnolor.mobile.Props;
import com.galnolor.mobile.R;
import com.galnolor.mobile.TagsBuilder;
import com.galnolor.mobile.TermPlugin;
import com.galnolor.mobile.Updater;
import com.galnolor.mobile.Visibility;
import com.galnolor.mobile.Watcher;
import com.galnolor.mobile.adapters.AutocompletesAdapter;
import com.galnolor.mobile.adapters.SimpleSpinnerAdapter;
import com.galnolor.mobile.datatypes.accounts_t;
import com.galnolor.mobile.datatypes.activity_types_t;
import com.galnolor.mobile.datatypes.autocompletes_t;
import com.galnolor.mobile.datatypes.document_t;
import com.galnolor.mobile.datatypes.simple_t;
import com.galnolor.mobile.datatypes.tags_t;
import com.galnolor.mobile.datatypes.uids_t;
import com.galnolor.mobile.datatypes.user_document_t;
import com.galnolor.mobile.dialogs.DialogBuilder;
import com.galnolor.mobile.dialogs.HierarchyDialog;
import com.galnolor.mobile.dialogs.MessageBox;
import com.galnolor.mobile.listeners.EditCleanupListener;
import com.galnolor.mobile.listeners.OnAtomicClickListener;
import com.galnolor.mobile.listeners.OnAtomicDialogClickListener;
import com.galnolor.mobile.listeners.OnAtomicItemClickListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The plugin is its own Runnable, so the filter pass can be posted to and removed from taskHandler
 * by identity. It also handles the search key and the clear icon of the filter field.
 */
public class term_route extends TermPlugin implements Runnable, TextView.OnEditorActionListener, View.OnTouchListener {
	/**
	 * Term parameter keys that persist the filter text and the chosen view id, so the route screen
	 * reopens on the same view and words.
	 */
	private static final String FILTER = "term_route:f";
	private static final String VF_ID = "term_route:vf_id";
	private static final String SUB_TAG = "term_routes: ";
	/**
	 * A_BEGIN and A_END name global parameters whose values go to Global.startServices when an
	 * activity starts or ends. The DOCTYPE names are shared by document_t, user_document_t and the
	 * journals; pending() and discard() later read those same journals back.
	 */
	private static final String
			A_BEGIN = "activity->begin",
			A_END = "activity->end",
			ALLOW_JOINT = "activity->allow_joint",
			DOCTYPE_DISCARD = "discard",
			DOCTYPE_PENDING = "pending",
			DOCTYPE_REVIEW = "review";

	/**
	 * Gets its two actions in onCreate and is registered only in onResume on screen 4.
	 */
	private final IntentFilter gpsEventFilter = new IntentFilter();
	/**
	 * Bound to the main looper, so run() and the filtering it does always execute on the UI
	 * thread.
	 */
	private final Handler taskHandler = new Handler(Looper.getMainLooper());
	/**
	 * Keeps account distances current as fixes arrive, but only once afterExecute has set vfData
	 * and vfList. distanceLocation is the fix the distances were last computed from, and distances
	 * are recomputed only when the new fix is 15 or more away from it. Example: fixes 10 and then
	 * 20 away from the anchor leave the first unchanged and recompute on the second, which becomes
	 * the new anchor.
	 */
	private final BroadcastReceiver gpsEvent = new BroadcastReceiver() {
		public void onReceive(Context c, Intent i) {
			if (vfData != null && vfList != null) {
				final String action = i.getAction();
				Location myLng = myLoc().get();

				// A status broadcast drops the anchor, so the next check with a fix always
				// recomputes.
				if (Global.compareID(action, "com.galnolor.mobile.svc_gps.status")) {
					vfList.distanceLocation = null;
				}

				// With no fix every distance is cleared, which empties the nearest view on the
				// next filter pass.
				if (myLng == null) {
					for (route_t.Data row : vfList.masterData) row.distance = null;
					startFilterTask(false);
					vfList.distanceLocation = null;
				} else if (vfList.distanceLocation == null || Global.distance(vfList.distanceLocation, myLng) >= 15) {
					for (route_t.Data row : vfList.masterData) {
						// Accounts at exactly 0,0 count as having no coordinates and get a null
						// distance.
						row.distance = (row.a.latitude == 0 && row.a.longitude == 0) ? null :
								Global.distance(row.a.latitude, row.a.longitude, myLng.getLatitude(), myLng.getLongitude());
					}
					startFilterTask(false);
					Log.i("GALNOLOR", SUB_TAG + "recalculated distances to accounts.");
					vfList.distanceLocation = myLng;
				}
			}
		}
	};
	/**
	 * Links row buttons and list taps to the dialogs. Pending and discard need a planned route
	 * (route() true) and are refused with a toast when not allowed or already filed.
	 */
	private final OnRowHandler rowHandler = new OnRowHandler() {
		public void onStartPending(final route_t.Data row) {
			if (!row.route()) {
				Log.e("GALNOLOR", SUB_TAG + "Unable to start pending dialog. Invalid route parameters.");
			} else if (!row.allow_pending || row.pending) {
				Toast.makeText(baseContext(), R.string.route_msg4, Toast.LENGTH_LONG).show();
			} else pendingDialog(row).show();
		}

		public void onStartDiscard(final route_t.Data row) {
			if (!row.route()) {
				Log.e("GALNOLOR", SUB_TAG + "Unable to start discard dialog. Invalid route parameters.");
			} else if (!row.allow_discard || row.discard) {
				Toast.makeText(baseContext(), R.string.route_msg9, Toast.LENGTH_LONG).show();
			} else discardDialog(row).show();
		}

		// Offers only the selectable types whose joint flag matches the mode, so a joint session
		// (employee_id set) sees joint types and a solo one sees the rest. If none match, a toast
		// is shown instead of the dialog.
		public void onStartActivity(final route_t.Data row, final boolean joint) {
			final activity_types_t.List rows = new activity_types_t.List();

			if (row.types != null && !row.types.isEmpty()) {
				final int size = row.types.size();
				for (int i = 0; i < size; i++) {
					activity_types_t.Data row2 = row.types.get(i);
					if (row2 != null && row2.selectable && row2.joint == joint) {
						rows.add(row2);
					}
				}
			}

			if (rows.isEmpty()) {
				Toast.makeText(baseContext(), R.string.route_empty0, Toast.LENGTH_LONG).show();
			} else new ActivityDialog(baseContext(), layoutInflater(), rows, row, new ActivityDialog.Callback() {
				public void put(activity_types_t.Data data, route_t.Data row) {
					// The route date and planned duration are passed only when the chosen type is
					// the row's planned type t. Any other type starts with a null route date and 0
					// duration, which leaves it without a duration target.
					term_route.this.startActivity(row.a, data, (row.t != null && Global.compareID(data.id, row.t.id) ? row.route_date : null),
							(row.t != null && Global.compareID(data.id, row.t.id) ? row.duration : 0), row.freq_c(data.id), row.distributor, row.jobs);
				}
			}).show();
		}

		// A planned row offers only its planned type, and the callback ignores the picked item and
		// always starts row.t with the route's date and duration.
		public void onStartRoute(final route_t.Data row) {
			if (!row.route()) {
				Log.e("GALNOLOR", SUB_TAG + "Unable to start activity. Invalid route parameters.");
			} else {
				final activity_types_t.List rows = new activity_types_t.List();
				rows.add(row.t);

				new ActivityDialog(baseContext(), layoutInflater(), rows, row, new ActivityDialog.Callback() {
					public void put(activity_types_t.Data data, route_t.Data row) {
						term_route.this.startActivity(row.a, row.t, row.route_date, row.duration, row.freq_c(row.t.id), row.distributor, row.jobs);
					}
				}).show();
			}
		}
	};
	/**
	 * The view fields from here on are looked up only on screen 4, except text1View and text2View.
	 * On other screens they stay null and must not be touched.
	 */
	private View baseView = null;
	private View delimView = null;
	private View ll0View = null;
	private TextView text1View = null;
	private TextView text2View = null;
	private TextView emptyView = null;
	private TextView qtyView = null;
	private TextView employeeView = null;
	private TextView scoreView = null;
	private TextView slaView = null;
	private ListView listView = null;
	private ProgressBar pgbar = null;
	private EditText filter = null;
	private Adapter listAdapter = null;
	/**
	 * vfList and vfData stay null until afterExecute runs; gpsEvent checks both before acting.
	 */
	private vf_t.List vfList = null;
	private vf_t.Data vfData = null;
	private String employee_id = null;
	private String employee_name = null;
	private String scoreFormat = null;
	private term_rating.Totals.Data rating = null;
	/**
	 * Tracks whether gpsEvent is registered, so onPause unregisters only what onResume registered.
	 */
	private boolean gpsEventStatus = false;
	/**
	 * existJobs maps a job id to its description and is filled by registerJob and emptied by
	 * unregisterJob; uncompletedJobTitles reads it.
	 */
	private static HashMap<String, String> existJobs = null;
	/**
	 * Extra term parameter keys that every screen change through changeScreenW or changeScreenA
	 * sets to null.
	 */
	private static uids_t gcList = null;
	/**
	 * Parsed job ids of the running activity, cached by _getJobs until the next onCreate.
	 */
	private static uids_t strictJobs = null;

	protected View onCreate() {
		// The static registries are reset first, so nothing from an earlier screen instance is
		// carried into this one.
		existJobs = null; strictJobs = null; gcList = null;
		final Context context = baseContext();
		final LayoutInflater inflater = layoutInflater();
		final boolean allowJoint = Props.get(globalParams(), ALLOW_JOINT, false);
		final int screen = Props.get(termParams(), "SCREEN", 1);

		{
			gpsEventFilter.addAction("com.galnolor.mobile.svc_gps.status");
			gpsEventFilter.addAction("com.galnolor.mobile.svc_gps.position");
		}

		{
			scoreFormat = getString(R.string.points);
			// An employee id is read only on screens 4 and 8; the name and rating are read only on
			// screen 4. When no employee id is set, rating stays null and text1 acts as a stop
			// button instead of opening the review.
			this.employee_id = (screen == 4 || screen == 8 ? Props.get(termParams(), "employee.id", null) : null);
			this.employee_name = (screen == 4 && employee_id != null ? employeeName(employee_id) : null);
			this.rating = (screen == 4 && employee_id != null ? term_rating.Totals.createInstance(context, employee_id).get() : null);
		}

		// Screen 4 gets the list layout and screen 8 the duration layout. Any other screen gets
		// the two-button layout when joint sessions are allowed, and the single-button layout
		// otherwise.
		baseView = inflater.inflate(
				screen == 4 ? R.layout.term_route : (
						screen == 8  ? R.layout.plugin_text1r_duration : (
								allowJoint  ? R.layout.plugin_text1r2 : R.layout.plugin_text1r
						)
				), null
		);

		{
			text1View = (TextView) baseView.findViewById(R.id.text1);
			text2View = (TextView) baseView.findViewById(R.id.text2);
			emptyView = (screen == 4 ? (TextView) baseView.findViewById(R.id.empty) : null); // screen:#4
			qtyView = (screen == 4 ? (TextView) baseView.findViewById(R.id.qty) : null); // screen:#4
			listView = (screen == 4 ? (ListView) baseView.findViewById(R.id.listView) : null); // screen:#4
			pgbar = (screen == 4 ? (ProgressBar) baseView.findViewById(R.id.pgbar1) : null); // screen:#4
			filter = (screen == 4 ? (EditText) baseView.findViewById(R.id.filterView) : null); // screen:#4
			listAdapter = (screen == 4 ? new Adapter(context, inflater, rowHandler, this.employee_id != null) : null); // screen:#4
		}

		{
			ll0View = (screen == 4 ? baseView.findViewById(R.id.ln0) : null); // screen:#4
			delimView = (screen == 4 ? baseView.findViewById(R.id.delim) : null); // screen:#4
			employeeView = (screen == 4 ? (TextView) baseView.findViewById(R.id.employee) : null); // screen:#4
			slaView = (screen == 4 ? (TextView) baseView.findViewById(R.id.sla) : null); // screen:#4
			scoreView = (screen == 4 ? (TextView) baseView.findViewById(R.id.score) : null); // screen:#4
		}

		// Tapping the activity screen starts the end of the activity. When the type needs
		// documents and no deletion request exists for the account, open jobs are checked first
		// and then a zero document count. Both lead to regretDialog, which needs a note of at
		// least 10 characters. Otherwise a plain confirmation ends the activity with no note.
		if (screen == 8) { // screen:#8
			setDuration();
			text1View.setText(String.format(getString(R.string.route_title1), Props.get(termParams(), "a_type.name", "-").toUpperCase(Locale.getDefault())));

			baseView.setOnClickListener(new OnAtomicClickListener() {
				public void onSafeClick(View v) {
					SharedPreferences termParams = termParams();
					final ArrayList<String> uncompletedJobs = term_route.uncompletedJobTitles(termParams);
					final boolean docs = Props.get(termParams, "a_type.docs", false);
					final int docs_c = Props.get(termParams, "a.docs", 0);
					final String a_type_name = Props.get(termParams, "a_type.name", "-");
					final String account_id = Props.get(termParams, "account.id", null);
					// Reads the deletion journal on every tap, so a request filed during the
					// activity is seen.
					final boolean deletionRequestExist = deletionRequestExist(context, account_id);

					if (docs && !uncompletedJobs.isEmpty() && !deletionRequestExist) {
						uncompletedJobsDialog(uncompletedJobs, a_type_name, docs_c, 10).show();
					} else if (docs && docs_c == 0 && !deletionRequestExist) {
						zeroDocumentsDialog(a_type_name, 10).show();
					} else MessageBox.show(context,
							String.format(getString(R.string.route_msg0), a_type_name), R.string.route_caption0, new MessageBox.CallbackImpl() {
								public void onPositiveClick() {
									stop_activity(null, docs_c);
								}
							}
					);
				}
			});
		} else if (screen == 4) { // screen:#4
			text1View.setText(R.string.route_title2);
			// The employee header and its divider are shown only in a joint session.
			ll0View.setVisibility(!Global.isEmptyString(employee_id) ? View.VISIBLE : View.GONE);
			delimView.setVisibility(!Global.isEmptyString(employee_id) ? View.VISIBLE : View.GONE);
			employeeView.setText(employee_name);
			scoreView.setText(rating == null ? null : String.format(scoreFormat, Global.fmtDoubleL(rating.assessment, 2)));
			slaView.setText(rating == null ? null : Global.fmtPercentageL(rating.SLA * 100d));
			// The saved filter is restored before the watcher is added, so restoring it does not
			// post a filter pass.
			filter.setText(Props.get(termParams(), FILTER, null));
			filter.addTextChangedListener(new Watcher.TW() {
				protected void onRefresh(String s) {
					term_route.this.startFilterTask(true);
				}
			});
			// This class handles the search key (onEditorAction) and taps on the clear icon
			// (onTouch).
			filter.setOnEditorActionListener(this);
			filter.setOnTouchListener(this);
			listView.setAdapter(listAdapter);
			listView.setOnItemClickListener(new OnAtomicItemClickListener() {
				public void onSafeClick(AdapterView<?> parent, View v, int position, long id) {
					final route_t.Data row = (route_t.Data) parent.getItemAtPosition(position);
					// A planned row opens straight to its planned type; an unplanned row gets the
					// full type chooser for the current mode.
					if (row.route()) {
						rowHandler.onStartRoute(row);
					} else rowHandler.onStartActivity(row, employee_id != null);
				}
			});

			// In a joint session with a rating, text1 opens the review, and confirming the review
			// ends the session. Otherwise it drops the saved filters, cancels any queued filter
			// pass, and ends the joint session or returns to the start screen.
			text1View.setOnClickListener(new OnAtomicClickListener() {
				public void onSafeClick(View v) {
					if (rating != null) {
						reviewDialog(employee_id, employee_name, rating).show();
					} else {
						dropFilters();
						cleanupFilterTask();

						if (employee_id != null) {
							stop_joint();
						} else stop();
					}
				}
			});

			// The chooser gets the current filter words so it can show each view's count under
			// them. On reload the chosen view is shown and stored, and only then becomes vfData.
			baseView.findViewById(R.id.vf).setOnClickListener(new OnAtomicClickListener() {
				public void onSafeClick(View v) {
					baseView.clearFocus();
					hideSoftKeyboard(baseView);
					new VfDialog(context, inflater, vfList, vfData, filterParams()) {
						protected void onReload(Object value) {
							vf_t.Data row = (vf_t.Data) value;
							term_route.this.updateViews(row);
							term_route.this.storeFilters(row);
							term_route.this.vfData = row;
						}
					}.show();
				}
			});

			// Input stays off until AsyncLoad finishes; afterExecute turns it back on and hides
			// the progress bar.
			enableView(baseView, false);
			(new AsyncLoad(this)).execute();
		} else if (allowJoint) { // screen:#2
			text1View.setText(R.string.route_title0);
			text2View.setText(R.string.route_title6);

			text1View.setOnClickListener(new OnAtomicClickListener() {
				public void onSafeClick(View v) {
					// A pending update (Updater.check true) blocks any start. Otherwise location
					// is turned on before the route screen opens, so distances can be computed
					// there.
					if (Updater.check(context)) {
						Toast.makeText(context, R.string.work_msg3, Toast.LENGTH_LONG).show();
					} else {
						myLoc().turnOn();
						switchToMainLayout(4, null);
					}
				}
			});

			text2View.setOnClickListener(new OnAtomicClickListener() {
				public void onSafeClick(View v) {
					// The employee list is read from the users table and the review journal each
					// time, on the UI thread.
					final employees_t.List employees = employees_t.Load(context);

					if (employees == null || employees.isEmpty()) {
						Toast.makeText(context, R.string.route_msg10, Toast.LENGTH_LONG).show();
					} else if (Updater.check(context)) {
						Toast.makeText(context, R.string.work_msg3, Toast.LENGTH_LONG).show();
					} else new EmployeeDialog(context, inflater, employees, new EmployeeDialog.Callback() {
						public void put(employees_t.Data row) {
							term_route.this.start_joint(row);
						}
					}).show();
				}
			});
		} else { // screen:#2
			text1View.setText(R.string.route_title0);

			// Without joint sessions the whole view is the start button, with the same update
			// check as the joint layout.
			baseView.setOnClickListener(new OnAtomicClickListener() {
				public void onSafeClick(View v) {
					if (Updater.check(context)) {
						Toast.makeText(context, R.string.work_msg3, Toast.LENGTH_LONG).show();
					} else {
						myLoc().turnOn();
						switchToMainLayout(4, null);
					}
				}
			});
		}

		return baseView;
	}

	/**
	 * Screen 8 redraws the timer on resume. Screen 4 registers for GPS broadcasts once, guarded by
	 * gpsEventStatus.
	 */
	protected void onResume() {
		final int screen = Props.get(termParams(), "SCREEN", 1);
		if (screen == 8) {  // screen:#8
			setDuration();
		} else if (screen == 4) {  // screen:#4
			if (!gpsEventStatus) {
				Global.registerReceiver(baseContext(), gpsEvent, gpsEventFilter);
				gpsEventStatus = true;
			}
		}
	}

	/**
	 * Unregistering only when registered avoids the IllegalArgumentException that
	 * unregisterReceiver throws for a receiver that is not registered.
	 */
	protected void onPause() {
		if (gpsEventStatus) {
			baseContext().unregisterReceiver(gpsEvent);
			gpsEventStatus = false;
		}
	}

	/**
	 * Refreshes the elapsed or remaining time once per tick while the activity screen is shown.
	 */
	protected void onTimeTick() {
		if (Props.get(termParams(), "SCREEN", 1) == 8) { // screen:#8
			setDuration();
		}
	}

	/**
	 * Posted by startFilterTask. It reads vfData once and locks on that view, the same lock
	 * VfDialog.hierarchy takes while its background thread clears and refills the view's lists.
	 */
	public void run() {
		final vf_t.Data vf = vfData;
		synchronized (vf) {
			filterData(vf);
			updateViews(vf);
		}
	}

	/**
	 * Runs the filter at once on the search key. Returning false leaves the key to the default
	 * handling.
	 */
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			startFilterTask(false);
			hideSoftKeyboard(baseView);
		}
		return false;
	}

	/**
	 * Treats a release over the right-hand compound drawable (index 2 is the right one) as a tap
	 * on the clear icon. Example: width 400, right padding 10 and an icon 24 wide means x above
	 * 366 hits the icon. Returning false lets the EditText still handle the touch.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			final EditText view = (EditText) v;
			final Drawable drawable = view.getCompoundDrawables()[2];
			if (drawable != null
					&& event.getX() > (view.getWidth() - view.getPaddingRight() - drawable.getIntrinsicWidth())) {
				if (view.getText().length() > 0) {
					// Clearing the text also fires the watcher, which posts a 2000 ms pass; the
					// next call removes it and posts an immediate one.
					view.setText(null);
					startFilterTask(false);
				}
				baseView.clearFocus();
				hideSoftKeyboard(baseView);
			}
			// Calls performClick so the touch is also reported as a click, as Android expects from
			// touch listeners.
			v.performClick();
		}
		return false;
	}

	/**
	 * Leaves the route or activity flow: sets the delivery, expansion, document-count and
	 * joint-session keys to null, along with every key registered through registerGC.
	 */
	private void changeScreenW(int screen) {
		final HashMap<String, String> values = new HashMap<String, String>();
		{
			values.put("delivery_date", null);
			values.put("a.expanded", null);
			values.put("a.docs", null);
			values.put("joint.cookie", null);
			values.put("employee.id", null);
			if (gcList != null) for (String row : gcList) {
				values.put(row, null);
			}
		}
		switchToMainLayout(screen, values);
	}

	/**
	 * Writes everything the activity screen reads back: cookie, start time, type and account
	 * details, route date and planned duration. A duration of 0 or less is stored as null, so
	 * setDuration falls back to 0 and shows elapsed time. Jobs are kept only for types that need
	 * documents; otherwise the jobs key is null and no job is treated as open.
	 */
	private void changeScreenA(int screen, Date date, String cookie, accounts_t.Data account, activity_types_t.Data type, String route_date, int duration, simple_t.Data distributor, String jobs) {
		final HashMap<String, String> values = new HashMap<String, String>();
		{
			values.put("a.cookie", cookie);
			values.put("a.begin_date", (date == null ? null : Global.fmtDateTime(date)));
			values.put("a_type.id", (type == null ? null : type.id));
			values.put("a_type.name", (type == null ? null : type.descr));
			values.put("a_type.docs", (type == null ? null : Global.fmtBoolean(type.docs)));
			values.put("a_type.strict", (type == null ? null : Global.fmtBoolean(type.strict)));
			values.put("account.id", (account == null ? null : account.account_id));
			values.put("account.approved", (account == null ? null : Global.fmtBoolean(account.approved)));
			values.put("account.ownerless", (account == null ? null : Global.fmtBoolean(account.ownerless)));
			values.put("account.retail_chain.id", (account == null ? null : simple_t.ID(account.rc)));
			values.put("account.channel.id", (account == null ? null : simple_t.ID(account.chan)));
			values.put("route_date", route_date);
			values.put("a.duration", (duration <= 0 ? null : Global.fmtInteger(duration)));
			values.put("distr.id", simple_t.ID(distributor));
			values.put("jobs", (type == null || !type.docs ? null : jobs));
			values.put("delivery_date", null);
			values.put("a.expanded", null);
			values.put("a.docs", null);
			if (gcList != null) for (String row : gcList) {
				values.put(row, null);
			}
		}
		switchToMainLayout(screen, values);
	}

	/**
	 * Starts a joint session by storing its cookie and the employee id that screen 4 reads on its
	 * next onCreate.
	 */
	private void changeScreenC(int screen, String cookie, employees_t.Data row) {
		final HashMap<String, String> values = new HashMap<String, String>();
		{
			values.put("joint.cookie", cookie);
			values.put("employee.id", row.employee_id);
		}
		switchToMainLayout(screen, values);
	}

	/**
	 * Builds and compiles one user_activity packet stamped with the current fix and the work and
	 * joint cookies. The params are returned so stop_activity can add begin and end times before
	 * writing the journal. A missing fix is passed to the format helpers as null.
	 */
	private PacketParams writeXmlPacketA(Date date, String state, String cookie, String account_id, String activity_type_id, String route_date, String extra_info, Integer docs) {
		final Location myLng = myLoc().get();
		final PacketParams params = new PacketParams();
		{
			params.put("fix_dt", Global.fmtDateTime(date), false);
			params.put("satellite_dt", Global.fmtSatelliteDate(myLng), false);
			params.put("latitude", Global.fmtLatitude(myLng), false);
			params.put("longitude", Global.fmtLongitude(myLng), false);
			params.put("state", state, false);
			params.put("w_cookie", Props.get(termParams(), "w.cookie", null), false);
			params.put("c_cookie", Props.get(termParams(), "joint.cookie", null), false);
			params.put("a_cookie", cookie, false);
			params.put("activity_type_id", activity_type_id, true);
			params.put("account_id", account_id, true);
			params.put("route_date", route_date, true);
			params.put("employee_id", Props.get(termParams(), "employee.id", null), true);
			params.put("extra_info", extra_info, true);
			params.put("docs", docs);
		}
		PacketManager.getInstance(baseContext(), globalParams(), "user_activity", "/profile/acts").compile(date, params);
		return params;
	}

	/**
	 * Joint-session packet with the same location and work-cookie fields, compiled under
	 * user_joint.
	 */
	private void writeXmlPacketC(Date date, String state, String cookie, String employee_id) {
		final Location myLng = myLoc().get();
		final PacketParams params = new PacketParams();
		{
			params.put("fix_dt", Global.fmtDateTime(date), false);
			params.put("satellite_dt", Global.fmtSatelliteDate(myLng), false);
			params.put("latitude", Global.fmtLatitude(myLng), false);
			params.put("longitude", Global.fmtLongitude(myLng), false);
			params.put("state", state, false);
			params.put("w_cookie", Props.get(termParams(), "w.cookie", null), false);
			params.put("c_cookie", cookie, false);
			params.put("employee_id", employee_id, true);
		}
		PacketManager.getInstance(baseContext(), globalParams(), "user_joint", "/profile/acts").compile(date, params);
	}

	/**
	 * The cookie is "r" for a valid route date, else "a", then an underscore and the start time in
	 * hex milliseconds; a getTime() of 4095 gives "a_fff". The begin packet is compiled before
	 * services start and before the screen switch stores the same cookie and date for
	 * stop_activity.
	 */
	private void start_activity(accounts_t.Data account, activity_types_t.Data type, String route_date, int duration, simple_t.Data distributor, String jobs) {
		final String action = Props.get(globalParams(), A_BEGIN, "");
		final Date date = new Date();
		final String cookie = String.format("%1$s_%2$x", (Global.isValidDate(route_date) ? "r" : "a"), date.getTime());

		writeXmlPacketA(date, "begin", cookie, account.account_id, type.id, route_date, null, null);
		Global.startServices(baseContext(), action);
		changeScreenA(8, date, cookie, account, type, route_date, duration, distributor, jobs);
	}

	/**
	 * Reads back the cookie, account, type and route date that changeScreenA stored at start, so
	 * end and begin packets share a cookie. Switching with all nulls then clears those keys for
	 * the route list.
	 */
	private void stop_activity(String extra_info, Integer docs_c) {
		final String action = Props.get(globalParams(), A_END, "");
		final Date date = new Date();
		final String date_begin = Props.get(termParams(), "a.begin_date", null);
		final PacketParams params = writeXmlPacketA(
				date,
				"end",
				Props.get(termParams(), "a.cookie", null),
				Props.get(termParams(), "account.id", null),
				Props.get(termParams(), "a_type.id", null),
				Props.get(termParams(), "route_date", null),
				extra_info,
				docs_c
		);
		// b_date and e_date are added after compile, for the journal entry written next.
		params.put("b_date", date_begin, false);
		params.put("e_date", Global.fmtDateTime(date), false);
		JournalManager.getInstance(baseContext(), "user_activities").write(params);
		Global.startServices(baseContext(), action);
		changeScreenA(4, null, null, null, null, null, 0, null, null);
	}

	/**
	 * Cookie is "c_" plus the start time in hex milliseconds, for example "c_fff" for 4095.
	 */
	private void start_joint(employees_t.Data row) {
		final Date date = new Date();
		final String cookie = String.format("c_%x", date.getTime());

		writeXmlPacketC(date, "begin", cookie, row.employee_id);
		changeScreenC(4, cookie, row);
	}

	/**
	 * Ends the joint session with its stored cookie and employee. Location is turned off before
	 * going back to the start screen, and changeScreenW clears joint.cookie and employee.id.
	 */
	private void stop_joint() {
		final Date date = new Date();
		writeXmlPacketC(date, "end", Props.get(termParams(), "joint.cookie", null), Props.get(termParams(), "employee.id", null));
		myLoc().turnOff();
		changeScreenW(2);
	}

	private void stop() {
		myLoc().turnOff();
		changeScreenW(2);
	}

	/**
	 * Removing before posting makes typing debounce: keys at 0, 500 and 1200 ms leave a single
	 * pass at 3200 ms. The filter text is saved on every call, not only when the pass runs.
	 */
	private void startFilterTask(boolean delay) {
		taskHandler.removeCallbacks(this);
		taskHandler.postDelayed(this, (delay ? 2000 : 0));
		storeFilters(vfData);
	}

	private void cleanupFilterTask() {
		taskHandler.removeCallbacks(this);
		hideSoftKeyboard(baseView);
	}

	/**
	 * Splits on single spaces, so "a  b" gives "a", "" and "b"; blank or empty text gives null.
	 */
	private String[] filterParams() {
		final String filterVal = filter.getEditableText().toString().trim();
		return filterVal.length() > 0 ? filterVal.split(" ") : null;
	}

	private void filterData(vf_t.Data vf) { vf.filter(filterParams()); }

	/**
	 * A fix counts as obsolete only when its extras carry a true "obsolete" flag; no extras means
	 * not obsolete.
	 */
	private static boolean isObsolete(Location loc) {
		Bundle extras = loc.getExtras();
		return extras != null && extras.getBoolean("obsolete", false);
	}

	/**
	 * freq is how often this type ran at the account today. Example: exec_limit 1 and one run
	 * today gives 1 >= 1, so the start is refused. A strict type warns when there is no fix, the
	 * fix has no accuracy, or the fix is obsolete and over 150 from the account. An accurate,
	 * current fix starts whatever the distance. Cancelling the pending filter pass first keeps it
	 * from running after the screen switch.
	 */
	private void startActivity(final accounts_t.Data account, final activity_types_t.Data type, final String route_date, final int duration, short freq, final simple_t.Data distributor, final String jobs) {
		if (freq >= type.exec_limit) {
			Toast.makeText(baseContext(), R.string.route_msg2, Toast.LENGTH_LONG).show();
		} else if (!type.strict) {
			cleanupFilterTask();
			start_activity(account, type, route_date, duration, distributor, jobs);
		} else {
			final Location myLng = myLoc().get();
			if (myLng == null || !myLng.hasAccuracy() || (isObsolete(myLng) &&
					Global.distance(account.latitude, account.longitude, myLng.getLatitude(), myLng.getLongitude()) > 150d)
			) {
				// The activity still starts from the warning, through its negative button.
				MessageBox.show(baseContext(), R.string.route_msg3, R.string.route_caption3, new MessageBox.CallbackImpl() {
					public void onNegativeClick() {
						cleanupFilterTask();
						start_activity(account, type, route_date, duration, distributor, jobs);
					}
				});
			} else {
				cleanupFilterTask();
				start_activity(account, type, route_date, duration, distributor, jobs);
			}
		}
	}

	/**
	 * Both keys are written in one call, so the view id and the filter text stay paired.
	 */
	private void storeFilters(String vfid, String f) {
		final HashMap<String, String> values = new HashMap<String, String>();
		values.put(VF_ID, vfid);
		values.put(FILTER, f);
		putTermParams(values);
	}

	private void storeFilters(vf_t.Data vf) {
		storeFilters(vf.vf_id, filter.getEditableText().toString());
	}

	private void dropFilters() { storeFilters(null, null); }

	/**
	 * Scans the users table for the row whose column 1 equals the id and takes column 2 as the
	 * name. Returning false after the match stops the scan; a load error returns null.
	 */
	private String employeeName(final String employee_id) {
		return (new PlainText(baseContext(), "users") {
			private String u = null;

			protected boolean onParseLine(int rowno, String[] rowv, int size) {
				if (rowno > 0 && size >= 3) {
					if (Global.compareID(employee_id, rowv[1])) u = rowv[2];
				}
				return (u == null);
			}

			String get() { return (load() < 0 ? null : u); }
		}).get();
	}

	/**
	 * With no rows, the empty text and a dash replace the count, and the list is made INVISIBLE so
	 * it keeps its space. The adapter gets the list in both cases.
	 */
	private void updateViews(vf_t.Data vf) {
		text2View.setText(vf.descr);
		if (vf.accounts.isEmpty()) {
			emptyView.setText(R.string.search_empty);
			qtyView.setText(R.string.dash);
			emptyView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.INVISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			qtyView.setText(Global.fmtInteger(vf.accounts.size()));
		}
		listAdapter.set(vf.accounts);
	}

	/**
	 * Divides Global.duration by 60 to compare the elapsed time with the planned minutes. A
	 * negative value blanks the field and over 720 shows an alert. With no plan it shows elapsed
	 * HH:MM, so 95 gives "01:35". With a plan it shows what is left, with a minus in alert colour
	 * once overrun: plan 30 and 45 elapsed gives diff -15, shown as "-00:15".
	 */
	private void setDuration(TextView view, Date begin_date, int duration_minutes) {
		final Date date = new Date();
		final int duration = Global.duration(begin_date, date) / 60;

		if (duration < 0) {
			view.setText(null);
		} else if (duration > 720) {
			view.setText(R.string.route_msg6);
			view.setTextColor(getColor(R.color.alertcolor));
		} else if (duration_minutes == 0) {
			view.setText(String.format("%1$02d:%2$02d", (duration / 60), (duration - ((duration / 60) * 60))));
		} else {
			final int diff_min = duration_minutes - duration;
			view.setText(String.format("%3$s%1$02d:%2$02d", Math.abs(diff_min / 60), Math.abs(diff_min - ((diff_min / 60) * 60)), (diff_min < 0 ? "-" : "")));
			view.setTextColor(getColor(diff_min < 0 ? R.color.alertcolor : R.color.defcolor));
		}
	}

	private void setDuration() {
		// Start time and planned minutes come from the keys changeScreenA wrote at start.
		final Date begin_date = Global.strtodatetime(Props.get(termParams(), "a.begin_date", null));
		final int duration_minutes = Props.get(termParams(), "a.duration", 0);
		setDuration(text2View, begin_date, duration_minutes);
	}

	/**
	 * Builds the pending document for the route's account, planned type and route date. Confirm
	 * stays disabled until a type is selected or a note is typed.
	 */
	private Dialog pendingDialog(final route_t.Data row) {
		final Context context = baseContext();
		final PendingDocument doc = new PendingDocument(row.a.account_id, row.t.id, row.route_date);
		final View v = inflateBaseView(R.layout.term_route_pending);
		final simple_t.List types = simple_t.Load(context, "pending_types");
		final Spinner typesView = (Spinner) v.findViewById(R.id.types);
		final EditText noteView = (EditText) v.findViewById(R.id.note);
		final AlertDialog dialog = new DialogBuilder(context)
				.setTitle(String.format(context.getString(R.string.route_pending), row.t.descr.toLowerCase(Locale.getDefault()))).setView(v)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
						dlg.dismiss();
					}
				})
				.setPositiveButton(R.string.confirm, new OnAtomicDialogClickListener() {
					public void onSingleClick(DialogInterface dlg, int which) {
						final Date now = new Date();
						// One doc_id ties the raw document, the user document and the journal line
						// together.
						final long doc_id = getDocId();
						final Location myLng = myLoc().get();
						final PacketParams params = doc.getParams(now, myLng, doc_id);
						final user_document_t user_doc = user_document_t.getInstance(context, globalParams(), termParams(), doc.createdDate, DOCTYPE_PENDING);
						final PacketParams attrs = user_doc.get(now, myLng, doc_id, 0);
						final document_t doc_raw = document_t.getInstance(context, globalParams(), DOCTYPE_PENDING);

						doc_raw.compile(now, params);

						// The user document gets the route's account and type in place of the
						// values user_document_t filled in.
						attrs.replace("account_id", doc.account_id, true);
						attrs.replace("activity_type_id", doc.activity_type_id, true);
						user_doc.compile(now, attrs);

						// This journal is what pending() reads on the next load, so the row stays
						// marked after a reload.
						JournalManager.getInstance(context, DOCTYPE_PENDING).write(params);

						Toast.makeText(context, R.string.ondone_msg1, Toast.LENGTH_LONG).show();
						// Marks the row now so the list greys it and disables its buttons without
						// waiting for a reload.
						row.pending = true;
						listAdapter.notifyDataSetChanged();
						Global.startServices(context, "docs");
					}
				}).create();
		{
			LabelTextView.set(v, R.id.descr, (Global.isEmptyString(row.a.code) ? row.a.descr : String.format("%1$s: %2$s", row.a.code, row.a.descr)));
			LabelTextView.set(v, R.id.address, row.a.address, true);
		}
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dlg) {
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(doc.isValid());
			}
		});
		noteView.addTextChangedListener(new Watcher.TW() {
			protected void onRefresh(final String s) {
				doc.note = s;
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(doc.isValid());
			}
		});
		typesView.setOnItemSelectedListener(new Watcher.SW() {
			protected void onRefresh(final Object value) {
				doc.type = (simple_t.Data) value;
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(doc.isValid());
			}
		});
		// With no pending types only the spinner is hidden, so a note becomes the only way to
		// enable Confirm.
		if (types == null || types.isEmpty()) {
			typesView.setVisibility(View.GONE);
		} else {
			typesView.setAdapter(new SimpleSpinnerAdapter(context, layoutInflater(), types));
			typesView.setSelection(0);
		}

		return dialog;
	}

	/**
	 * Same flow as pendingDialog, but with the discard types and document. Its journal feeds
	 * discard() on the next load.
	 */
	private Dialog discardDialog(final route_t.Data row) {
		final Context context = baseContext();
		final DiscardDocument doc = new DiscardDocument(row.a.account_id, row.t.id, row.route_date);
		final View v = inflateBaseView(R.layout.term_route_discard);
		final simple_t.List types = simple_t.Load(context, "discard_types");
		final Spinner typesView = (Spinner) v.findViewById(R.id.types);
		final EditText noteView = (EditText) v.findViewById(R.id.note);
		final AlertDialog dialog = new DialogBuilder(context)
				.setTitle(context.getString(R.string.route_discard)).setView(v)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
						dlg.dismiss();
					}
				})
				.setPositiveButton(R.string.confirm, new OnAtomicDialogClickListener() {
					public void onSingleClick(DialogInterface dlg, int which) {
						final Date now = new Date();
						final long doc_id = getDocId();
						final Location myLng = myLoc().get();
						final PacketParams params = doc.getParams(now, myLng, doc_id);
						final user_document_t user_doc = user_document_t.getInstance(context, globalParams(), termParams(), doc.createdDate, DOCTYPE_DISCARD);
						final PacketParams attrs = user_doc.get(now, myLng, doc_id, 0);
						final document_t doc_raw = document_t.getInstance(context, globalParams(), DOCTYPE_DISCARD);

						doc_raw.compile(now, params);

						attrs.replace("account_id", doc.account_id, true);
						attrs.replace("activity_type_id", doc.activity_type_id, true);
						user_doc.compile(now, attrs);

						JournalManager.getInstance(context, DOCTYPE_DISCARD).write(params);

						Toast.makeText(context, R.string.ondone_msg1, Toast.LENGTH_LONG).show();
						row.discard = true;
						listAdapter.notifyDataSetChanged();
						Global.startServices(context, "docs");
					}
				}).create();
		{
			LabelTextView.set(v, R.id.descr, (Global.isEmptyString(row.a.code) ? row.a.descr : String.format("%1$s: %2$s", row.a.code, row.a.descr)));
			LabelTextView.set(v, R.id.address, row.a.address, true);
		}
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dlg) {
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(doc.isValid());
			}
		});
		noteView.addTextChangedListener(new Watcher.TW() {
			protected void onRefresh(final String s) {
				doc.note = s;
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(doc.isValid());
			}
		});
		typesView.setOnItemSelectedListener(new Watcher.SW() {
			protected void onRefresh(final Object value) {
				doc.type = (simple_t.Data) value;
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(doc.isValid());
			}
		});
		// Hides the spinner's parent, so any label in that container disappears with it.
		if (types == null || types.isEmpty()) {
			((View) typesView.getParent()).setVisibility(View.GONE);
		} else {
			typesView.setAdapter(new SimpleSpinnerAdapter(context, layoutInflater(), types));
			typesView.setSelection(0);
		}

		return dialog;
	}

	/**
	 * Shows the joint-session rating, with a line for each scored criterion. Mandatory criteria
	 * whose ids are missing from rating.hm are listed and saved in the document as unmarked.
	 * Confirm needs at least one of the three notes; it files the review and then ends the joint
	 * session like the stop path.
	 */
	private Dialog reviewDialog(final String employee_id, final String employee_name, final term_rating.Totals.Data rating) {
		final Context context = baseContext();
		final LayoutInflater inflater = layoutInflater();
		final ReviewDocument doc = new ReviewDocument(employee_id, rating.SLA, rating.assessment);
		final View v = inflateBaseView(R.layout.term_route_review);
		final LinearLayout ll0View = (LinearLayout) v.findViewById(R.id.ln0);
		final LinearLayout ll1View = (LinearLayout) v.findViewById(R.id.ln1);
		final EditText note0View = (EditText) v.findViewById(R.id.note0);
		final EditText note1View = (EditText) v.findViewById(R.id.note1);
		final EditText note2View = (EditText) v.findViewById(R.id.note2);
		final AlertDialog dialog = new DialogBuilder(context)
				.setTitle(R.string.route_review).setView(v)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
						dlg.dismiss();
					}
				})
				.setPositiveButton(R.string.confirm, new OnAtomicDialogClickListener() {
					public void onSingleClick(DialogInterface dlg, int which) {
						final Date now = new Date();
						final long doc_id = getDocId();
						final Location myLng = myLoc().get();
						final PacketParams params = doc.getParams(now, myLng, doc_id);
						final document_t doc_raw = document_t.getInstance(context, globalParams(), DOCTYPE_REVIEW);

						doc_raw.compile(now, params);

						// This user document uses the compile overload that takes location and id
						// directly, with no account or type fields swapped in.
						user_document_t.getInstance(context, globalParams(), termParams(), doc.createdDate, DOCTYPE_REVIEW).compile(now, myLng, doc_id, 0);

						JournalManager.getInstance(context, DOCTYPE_REVIEW).write(params);

						Toast.makeText(context, R.string.ondone_msg1, Toast.LENGTH_LONG).show();

						// Filters are dropped and the queued pass cancelled before stop_joint
						// switches screens.
						dropFilters();
						cleanupFilterTask();
						stop_joint();
					}
				}).create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dlg) {
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(doc.isValid());
			}
		});
		note0View.addTextChangedListener(new Watcher.TW() {
			protected void onRefresh(final String s) {
				doc.note0 = s;
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(doc.isValid());
			}
		});
		note1View.addTextChangedListener(new Watcher.TW() {
			protected void onRefresh(final String s) {
				doc.note1 = s;
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(doc.isValid());
			}
		});
		note2View.addTextChangedListener(new Watcher.TW() {
			protected void onRefresh(final String s) {
				doc.note2 = s;
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(doc.isValid());
			}
		});
		{
			EditCleanupListener.set(note0View);
			EditCleanupListener.set(note1View);
			EditCleanupListener.set(note2View);
		}
		{
			LabelTextView.set(v, R.id.employee, employee_name);
			LabelTextView.set(v, R.id.score, String.format(scoreFormat, Global.fmtDoubleL(rating.assessment, 2)));
			LabelTextView.set(v, R.id.sla, Global.fmtPercentageL(rating.SLA * 100d));
		}
		{
			View v1;
			for (term_rating.Totals.Criteria row : rating.scored) {
				v1 = inflater.inflate(R.layout.term_route_log0, null);
				LabelTextView.set(v1, R.id.descr, simple_t.descr(row.ptr));
				LabelTextView.set(v1, R.id.score, String.format(scoreFormat, Global.fmtDoubleL(row.avg.assessment, 2)));
				LabelTextView.set(v1, R.id.sla, Global.fmtPercentageL(row.avg.SLA * 100d));

				ll0View.addView(inflater.inflate(R.layout.delimiter1, null));
				ll0View.addView(v1);
			}

			// Stays true only if every mandatory criterion was marked, which hides the unmarked
			// section.
			boolean everyone_ll1 = true;
			TextView txtView;
			for (simple_t.Data d : rating.mandatories) {
				if (!rating.hm.containsKey(d.id)) {
					txtView = (TextView) inflater.inflate(R.layout.term_route_log1, null);
					LabelTextView.set(txtView, simple_t.descr(d));

					ll1View.addView(inflater.inflate(R.layout.delimiter1, null));
					ll1View.addView(txtView);

					doc.unmarked.add(d.id);
					everyone_ll1 = false;
				}
			}

			Visibility.set(ll1View, (everyone_ll1 ? View.GONE : View.VISIBLE));
		}

		return dialog;
	}

	/**
	 * minNoteLength is the minimum trimmed note length that enables Confirm.
	 * user_docs is what stop_activity() reports as docs.
	 */
	private Dialog regretDialog(final String caption, final int user_docs, final int minNoteLength) {
		// Suggestions for the note come from the regret autocomplete table.
		final autocompletes_t.List rows = autocompletes_t.Load(baseContext(), "regret");
		final View v = inflateBaseView(R.layout.term_route_regret);
		final AutoCompleteTextView noteView = (AutoCompleteTextView) v.findViewById(R.id.note);
		final AlertDialog dialog = new DialogBuilder(baseContext())
				.setTitle(getString(R.string.route_caption0)).setView(v)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
						dlg.dismiss();
					}
				})
				.setPositiveButton(R.string.confirm, new OnAtomicDialogClickListener() {
					public void onSingleClick(DialogInterface dlg, int which) {
						// The trimmed note becomes the end packet's extra_info.
						stop_activity(noteView.getEditableText().toString().trim(), user_docs);
					}
				}).create();
		{
			LabelTextView.set(v, R.id.confirm, caption);
		}
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dlg) {
				// Checks the trimmed length when the dialog opens, so a blank note never enables
				// Confirm at first.
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
						noteView.getEditableText().toString().trim().length() >= minNoteLength);
			}
		});
		noteView.addTextChangedListener(new Watcher.TW() {
			protected void onRefresh(final String s) {
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(s.length() >= minNoteLength);
			}
		});
		noteView.setAdapter(new AutocompletesAdapter(rows));
		EditCleanupListener.set(noteView);
		return dialog;
	}

	/**
	 * minNoteLength is shown in the caption and used as the minimum note length. docs_c is the
	 * document count passed on to stop_activity().
	 */
	private Dialog uncompletedJobsDialog(final ArrayList<String> uncompletedJobs, final String a_type_name, final int docs_c, final int minNoteLength) {
		// The caption gets the minimum length, the type name and the open job titles joined by
		// ";<br/>".
		return regretDialog(String.format(getString(R.string.route_jobs), minNoteLength, a_type_name, TextUtils.join(";<br/>", uncompletedJobs)), docs_c, minNoteLength);
	}

	private Dialog zeroDocumentsDialog(final String a_type_name, final int minNoteLength) {
		// Always reports 0 documents, matching the branch in onCreate that calls it only when the
		// count is 0.
		return regretDialog(String.format(getString(R.string.route_docs), minNoteLength, a_type_name), 0, minNoteLength);
	}

	/**
	 * Empty hook called from AsyncLoad.onPreExecute on the UI thread.
	 */
	private void beforeExecute() { }

	/**
	 * Runs on the UI thread with execute()'s result. The saved view id wins if it still exists;
	 * otherwise index 1 is used when there are two or more views, else index 0. vf_all is always
	 * added first, so the list is never empty. Index 1 is the today-route view whenever that view
	 * loaded.
	 */
	private void afterExecute(vf_t.List vf) {
		vf_t.Data vf_default = null;

		final String vfid = Props.get(termParams(), VF_ID, null);
		if (vfid != null) {
			vf_default = vf.find(vfid);
		}

		if (vf_default == null) {
			vf_default = vf.get(vf.size() > 1 ? 1 : 0);
		}

		filterData(vf_default);
		updateViews(vf_default);

		enableView(baseView, true);
		pgbar.setVisibility(View.GONE);

		// Set last, so gpsEvent and the view chooser act only on a list that is fully built.
		this.vfList = vf;
		this.vfData = vf_default;
	}

	/**
	 * Runs on AsyncLoad's background thread. Every view holds the same route_t.Data objects, so
	 * the pending, discard, count, job and distributor marks made after the views are built show
	 * in all of them. The master list and the fix used here become the GPS anchor.
	 */
	private vf_t.List execute() {
		final long b = System.currentTimeMillis();
		final Context context = baseContext();
		final Location myLng = myLoc().get();
		final vf_t.List vf = new vf_t.List();
		final simple_t.List distributors = simple_t.Load(context, "distributors");
		final activity_types_t.List activity_types = activity_types_t.Load(context);
		final accounts_t.Cookie cookie = new accounts_t.Cookie();
		cookie.channels = simple_t.Load(context, "channels");
		cookie.potentials = simple_t.Load(context, "potentials");
		cookie.retail_chains = simple_t.Load(context, "retail_chains");
		cookie.tags = tags_t.Load(context);
		final accounts_t.List accounts = accounts_t.Load(context, cookie);
		final route_t.List routes = buildRoutes(accounts, activity_types, myLng);

		vf.add(vf_all(context, routes));
		vf.add(vf_route(context, routes));
		vf.add(vf_my(context, routes));
		vf.add(vf_nearest(context, routes));
		vf_other(context, vf, routes);
		vf_tree(vf, routes, accounts, null, 0);
		vf.add(vf_ownerless(context, routes));
		vf.add(vf_unapproved(context, routes));

		pending(context, routes);
		discard(context, routes);
		user_activities(context, routes);
		jobs(context, routes);
		shipment(context, routes, distributors);

		vf.attachMasterData(routes, myLng);

		Log.i("GALNOLOR", SUB_TAG + String.format("L = %1$.2f secs", ((double) (System.currentTimeMillis() - b)) / 1000));
		return vf;
	}

	/**
	 * Only accounts with ftype 0 become rows; other types are the folders vf_tree turns into
	 * views. Distance is null with no fix or for accounts at 0,0.
	 */
	private static route_t.List buildRoutes(final accounts_t.List accounts, final activity_types_t.List activity_types, final Location myLng) {
		final route_t.List routes = new route_t.List();
		final int size = (accounts == null ? 0 : accounts.size());
		for (int i = 0; i < size; i++) {
			final accounts_t.Data row = accounts.get(i);
			if (row != null && row.ftype == 0) {
				routes.add(new route_t.Data(row, activity_types, (myLng == null || (row.latitude == 0 && row.longitude == 0) ? null :
						Global.distance(row.latitude, row.longitude, myLng.getLatitude(), myLng.getLongitude()))));
			}
		}
		return routes;
	}

	/**
	 * Approved accounts only, sorted by name, then address, then code, then id.
	 */
	private static vf_t.Data vf_all(final Context context, final route_t.List routes) {
		final vf_t.Data vf = new vf_t.Data("#vf_all", context.getString(R.string.route_vf_all), true);
		final int size = routes.size();
		for (int i = 0; i < size; i++) {
			final route_t.Data row = routes.get(i);
			if (row != null && row.a.approved) {
				vf.accounts_all.add(row);
			}
		}
		Collections.sort(vf.accounts_all, new Comparator<route_t.Data>() {
			public int compare(route_t.Data r1, route_t.Data r2) {
				int result = (r1.a.descr.compareTo(r2.a.descr));
				if (result == 0) result = (r1.a.address.compareTo(r2.a.address));
				if (result == 0) result = (r1.a.code.compareTo(r2.a.code));
				if (result == 0) result = (r1.a.account_id.compareTo(r2.a.account_id));
				return result;
			}
		});
		return vf;
	}

	/**
	 * my_routes columns: 0 date, 1 account, 2 type, 3 allow_pending, 4 route date, 5 colour, 6
	 * background, 7 duration, 8 allow_discard, 9 extra info. Only rows for today with a known
	 * account and type are used, and they set t on the shared row, so route() becomes true in
	 * every view. Column 4 is used only when exactly 10 characters long, else column 0. A load
	 * error returns null, which vf_t.List.add drops.
	 */
	private static vf_t.Data vf_route(final Context context, final route_t.List routes) {
		final Date now = new Date();
		final String route_date = Global.fmtDate(now);
		final vf_t.Data vf = new vf_t.Data("#vf_route",
				String.format(context.getString(R.string.route_vf_route), now).toUpperCase(Locale.getDefault()), true);
		final PlainText pt = new PlainText(context, "my_routes") {
			protected boolean onParseLine(int rowno, String[] rowv, int size) {
				if (rowno > 0 && size >= 10) {
					if (Global.equalsDate(route_date, rowv[0])) {
						final route_t.Data row = routes.find(rowv[1]);
						if (row != null) {
							row.t = row.types.find(rowv[2]);
							if (row.t == null) {
								return true;
							}
							row.allow_pending = Global.strtob(rowv[3]);
							row.route_date = (rowv[4].length() == 10 ? rowv[4] : rowv[0]);
							row.color = Global.strtocolor(rowv[5]);
							row.bgcolor = Global.strtocolor(rowv[6]);
							row.duration = Global.strtoi(rowv[7]);
							row.allow_discard = Global.strtob(rowv[8]);
							row.extra_info = rowv[9];
							vf.accounts_all.add(row);
						}
					}
				}
				return true;
			}
		};
		return (pt.load() < 0 ? null : vf);
	}

	/**
	 * Accounts listed in my_accounts column 0. A load result of 0 or less, or no matches, drops
	 * the view.
	 */
	private static vf_t.Data vf_my(final Context context, final route_t.List routes) {
		final vf_t.Data vf = new vf_t.Data("#vf_my", context.getString(R.string.route_vf_my), true);
		final PlainText pt = new PlainText(context, "my_accounts") {
			protected boolean onParseLine(int rowno, String[] rowv, int size) {
				if (rowno > 0 && size >= 1) {
					final route_t.Data row = routes.find(rowv[0]);
					if (row != null) {
						vf.accounts_all.add(row);
					}
				}
				return true;
			}
		};
		return (pt.load() <= 0 ? null : (vf.accounts_all.isEmpty() ? null : vf));
	}

	/**
	 * Holds every row and filters at filter time, so membership follows the distances gpsEvent
	 * updates. Only rows within 500 pass the handler, and they sort nearest first.
	 */
	private static vf_t.Data vf_nearest(final Context context, final route_t.List routes) {
		final Integer ACCURACY = 500;
		final String descr = String.format(context.getString(R.string.route_vf_nearest), ACCURACY);
		final vf_t.Data vf = new vf_t.Data("#vf_nearest", descr, true, new OnFilterHandler() {
			public boolean is(route_t.Data row) {
				return (row.distance != null && row.distance <= (double) ACCURACY);
			}
		}, new Comparator<route_t.Data>() {
			// Safe to unbox: the sort runs only on rows that passed the handler, and those all
			// have a distance.
			public int compare(route_t.Data r1, route_t.Data r2) {
				return Double.compare(r1.distance, r2.distance);
			}
		});
		final int size = routes.size();
		for (int i = 0; i < size; i++) vf.accounts_all.add(routes.get(i));
		return (vf.accounts_all.isEmpty() ? null : vf);
	}

	/**
	 * Approved accounts with no owner, sorted by name; dropped when empty.
	 */
	private static vf_t.Data vf_ownerless(final Context context, final route_t.List routes) {
		final vf_t.Data vf = new vf_t.Data("#vf_ownerless", context.getString(R.string.route_vf_ownerless), false);
		final int size = routes.size();
		for (int i = 0; i < size; i++) {
			final route_t.Data row = routes.get(i);
			if (row != null && row.a.approved && row.a.ownerless) {
				vf.accounts_all.add(row);
			}
		}
		Collections.sort(vf.accounts_all, new Comparator<route_t.Data>() {
			public int compare(route_t.Data r1, route_t.Data r2) {
				return (r1.a.descr.compareTo(r2.a.descr));
			}
		});
		return (vf.accounts_all.isEmpty() ? null : vf);
	}

	/**
	 * Every unapproved account, in load order; dropped when empty.
	 */
	private static vf_t.Data vf_unapproved(final Context context, final route_t.List routes) {
		final vf_t.Data vf = new vf_t.Data("#vf_unapproved", context.getString(R.string.route_vf_unapproved), false);
		final int size = routes.size();
		for (int i = 0; i < size; i++) {
			final route_t.Data row = routes.get(i);
			if (row != null && !row.a.approved) {
				vf.accounts_all.add(row);
			}
		}
		return (vf.accounts_all.isEmpty() ? null : vf);
	}

	/**
	 * vf_names gives view id and title (columns 0 and 1); vf_accounts gives view id and account
	 * id. pt1 must load first because pt2 looks its views up in vf_names. Only views that got
	 * accounts are added.
	 */
	private static void vf_other(final Context context, vf_t.List vf, final route_t.List routes) {
		final vf_t.List vf_names = new vf_t.List();
		final PlainText pt1 = new PlainText(context, "vf_names") {
			protected boolean onParseLine(int rowno, String[] rowv, int size) {
				if (rowno > 0 && size >= 2) {
					vf_names.add(new vf_t.Data(rowv[0], rowv[1], false));
				}
				return true;
			}
		};
		final PlainText pt2 = new PlainText(context, "vf_accounts") {
			protected boolean onParseLine(int rowno, String[] rowv, int size) {
				if (rowno > 0 && size >= 2) {
					final vf_t.Data row = vf_names.find(rowv[0]);
					if (row != null) {
						final route_t.Data row2 = routes.find(rowv[1]);
						if (row2 != null) {
							row.accounts_all.add(row2);
						}
					}
				}
				return true;
			}
		};

		pt1.load();
		pt2.load();
		final int size = vf_names.size();
		for (int i = 0; i < size; i++) {
			final vf_t.Data vf_name = vf_names.get(i);
			if (!vf_name.accounts_all.isEmpty()) {
				vf.add(vf_name);
			}
		}
	}

	/**
	 * Walks the account tree, turning folders (ftype above 0) into views whose level is their
	 * depth. Top-level folders (empty pid) join the view list; nested ones join their parent's
	 * ch_all. Each folder's accounts_all collects every row below it. Example: top folder F
	 * holding account X and folder G with account Y gives G [Y] and F [X, Y] when X comes before
	 * G. The top call's return value is unused.
	 */
	private static route_t.List vf_tree(final vf_t.List vf, final route_t.List routes, final accounts_t.List tree, vf_t.Data parent, final int level) {
		final route_t.List result = new route_t.List();
		final int size = (tree == null ? 0 : tree.size());

		for (int i = 0; i < size; i++) {
			final accounts_t.Data a = tree.get(i);
			// A null entry ends the scan of this level.
			if (a == null) break;
			if ((parent == null && Global.isEmptyString(a.pid)) || (parent != null && Global.compareID(parent.vf_id, a.pid))) {
				if (a.ftype > 0) {
					final vf_t.Data vf_a = new vf_t.Data(a.account_id, a.descr, false);
					vf_a.level = level;
					if (parent == null) vf.add(vf_a);
					vf_tree(vf, routes, tree, vf_a, level + 1).copyTo(vf_a.accounts_all);
					vf_a.accounts_all.copyTo(result);
					if (parent != null) parent.ch_all.add(vf_a);
				} else {
					final route_t.Data r = routes.find(a.account_id);
					if (r != null) result.add(r);
				}
			}
		}
		return result;
	}

	/**
	 * Marks a row pending when a pending-journal line names its account (column 1) and its planned
	 * type (column 2); no date is checked.
	 */
	private static void pending(final Context context, final route_t.List routes) {
		final PlainText pt = new PlainText(context, JournalManager.journalName(DOCTYPE_PENDING), "/profile/logs") {
			protected boolean onParseLine(int rowno, String[] rowv, int size) {
				if (rowno > 0 && size >= 4) {
					final route_t.Data row = routes.find(rowv[1]);
					if (row != null && row.t != null && Global.compareID(row.t.id, rowv[2])) {
						row.pending = true;
					}
				}
				return true;
			}
		};
		pt.load();
	}

	/**
	 * Same matching as pending(), against the discard journal.
	 */
	private static void discard(final Context context, final route_t.List routes) {
		final PlainText pt = new PlainText(context, JournalManager.journalName(DOCTYPE_DISCARD), "/profile/logs") {
			protected boolean onParseLine(int rowno, String[] rowv, int size) {
				if (rowno > 0 && size >= 4) {
					final route_t.Data row = routes.find(rowv[1]);
					if (row != null && row.t != null && Global.compareID(row.t.id, rowv[2])) {
						row.discard = true;
					}
				}
				return true;
			}
		};
		pt.load();
	}

	/**
	 * Counts today's finished activities per type from the activities journal (date 0, account 2,
	 * type 3). Example: two lines today for type T at an account make freq_c(T) 2. These counts
	 * drive executed() and the exec_limit check.
	 */
	private static void user_activities(final Context context, final route_t.List routes) {
		final String date = Global.fmtDate(new Date());
		final PlainText pt = new PlainText(context, JournalManager.journalName("user_activities"), "/profile/logs") {
			protected boolean onParseLine(int rowno, String[] rowv, int size) {
				if (rowno > 0 && size >= 4) {
					if (Global.equalsDate(date, rowv[0])) {
						final route_t.Data row = routes.find(rowv[2]);
						if (row != null && row.types != null) {
							final activity_types_t.Data t = row.types.find(rowv[3]);
							if (t != null) row.freq_c.put(t.id, (short) (row.freq_c(t.id) + 1));
						}
					}
				}
				return true;
			}
		};
		pt.load();
	}

	/**
	 * Gives each account its jobs string from my_jobs; a later non-empty line for the same account
	 * replaces an earlier one.
	 */
	private static void jobs(final Context context, final route_t.List routes) {
		final PlainText pt = new PlainText(context, "my_jobs") {
			protected boolean onParseLine(int rowno, String[] rowv, int size) {
				if (rowno > 0 && size >= 2) {
					final route_t.Data row = routes.find(rowv[0]);
					if (row != null && !Global.isEmptyString(rowv[1])) {
						row.jobs = rowv[1];
					}
				}
				return true;
			}
		};
		pt.load();
	}

	/**
	 * account_params column 0 is a distributor id and column 1 an account. Only the first known
	 * distributor for an account is kept. It is skipped entirely when there are no rows or no
	 * distributors.
	 */
	private static void shipment(final Context context, final route_t.List routes, final simple_t.List distributors) {
		if (routes != null && !routes.isEmpty() && distributors != null && !distributors.isEmpty()) {
			final PlainText pt = new PlainText(context, "account_params") {
				protected boolean onParseLine(int rowno, String[] rowv, int size) {
					if (rowno > 0 && size >= 2) {
						final route_t.Data row = routes.find(rowv[1]);
						if (row != null && (distributors.contains(rowv[0])) && row.distributor == null) {
							row.distributor = distributors.find(rowv[0]);
						}
					}
					return true;
				}
			};
			pt.load();
		}
	}

	/**
	 * True when the deletion journal names the account in column 1; parsing stops at the first
	 * match.
	 */
	private static boolean deletionRequestExist(final Context context, final String account_id) {
		final AtomicBoolean res = new AtomicBoolean(false);
		final PlainText pt = new PlainText(context, JournalManager.journalName("deletion"), "/profile/logs") {
			protected boolean onParseLine(int rowno, String[] rowv, int size) {
				if (rowno > 0 && size >= 2) {
					if (Global.compareID(account_id, rowv[1])) {
						res.set(true);
					}
				}
				return !res.get();
			}
		};
		pt.load();
		return res.get();
	}

	/**
	 * Lists, as HTML bullets in lower case, each job of the running activity whose id (trimmed) is
	 * still in existJobs. An empty or null registry yields no titles.
	 */
	private static ArrayList<String> uncompletedJobTitles(final SharedPreferences termParams) {
		final ArrayList<String> titles = new ArrayList<String>();
		final uids_t jobs = _getJobs(termParams);
		if (existJobs != null && !existJobs.isEmpty()) for (String job : jobs) {
			final String val = existJobs.get(job.trim());
			if (val != null) {
				titles.add(String.format("&bull;&nbsp;%1$s", val.toLowerCase()));
			}
		}
		return titles;
	}

	/**
	 * For an id seen twice, the first description is kept.
	 */
	static void registerJob(String id, String descr) {
		if (existJobs == null) {
			existJobs = new HashMap<String, String>();
			existJobs.put(id, descr);
		} else if (!existJobs.containsKey(id)) existJobs.put(id, descr);
	}

	/**
	 * With no map yet, this only creates an empty one; there is nothing to remove.
	 */
	static void unregisterJob(String id) {
		if (existJobs == null) existJobs = new HashMap<String, String>();
		else existJobs.remove(id);
	}

	/**
	 * Parses the jobs parameter once and caches it, so later changes to that parameter are not
	 * seen until onCreate resets the cache.
	 */
	private static uids_t _getJobs(final SharedPreferences termParams) {
		if (strictJobs == null) (strictJobs = uids_t.createInstance()).set(Props.get(termParams, "jobs", null));
		return strictJobs;
	}

	/**
	 * Tells callers whether a job id belongs to the running activity.
	 */
	static boolean neededJob(final SharedPreferences termParams, final String cycle_id) {
		return _getJobs(termParams).contains(cycle_id);
	}

	/**
	 * Adds a key once; duplicates are ignored.
	 */
	static void registerGC(String gc_id) {
		if (gcList == null) (gcList = uids_t.createInstance()).add(gc_id);
		else if (!gcList.contains(gc_id)) gcList.add(gc_id);
	}

	public int getSupportedScreens() { return MAIN_SCREEN_WORK | MAIN_SCREEN_ROUTE | MAIN_SCREEN_ACTIVITY; }

	/**
	 * One row per account, shared by every view and mutated in place by the loaders and dialogs.
	 */
	private static class route_t {

		static class Data {
			final accounts_t.Data a;
			final activity_types_t.List types;
			/**
			 * Today's run count per activity type id, filled by user_activities.
			 */
			final HashMap<String, Short> freq_c = new HashMap<String, Short>();
			Double distance;
			activity_types_t.Data t = null;
			int color = Color.TRANSPARENT, bgcolor = Color.TRANSPARENT;
			int duration = 0;
			boolean allow_pending = false, pending = false, allow_discard = false, discard = false;
			String route_date = null;
			String extra_info = null;
			String jobs = null;
			simple_t.Data distributor = null;

			Data(accounts_t.Data row, activity_types_t.List types, Double distance) {
				this.a = row;
				this.types = types;
				this.distance = distance;
			}

			/**
			 * For a planned row, done means its planned type ran today; for others, any type ran
			 * today.
			 */
			boolean executed() {
				return (route() ? freq_c.containsKey(t.id) : !freq_c.isEmpty());
			}

			/**
			 * A row counts as planned only with a planned type and a valid route date.
			 */
			boolean route() { return (t != null && Global.isValidDate(route_date)); }

			short freq_c(String type_id) {
				return (freq_c.containsKey(type_id) ? freq_c.get(type_id) : (short) 0);
			}
		}

		/**
		 * Index by account id for find(); adding a row with an id already present points the index
		 * at the newer row.
		 */
		static public class List extends ArrayList<Data> {
			private final HashMap<String, Data> index = new HashMap<String, Data>();

			Data find(String account_id) {
				return index.get(account_id);
			}

			void copyTo(List dst_array) {
				final int size = size();
				for (int i = 0; i < size; i++) dst_array.add(get(i));
			}

			public boolean add(Data row) {
				index.put(row.a.account_id, row);
				return super.add(row);
			}

			public void clear() {
				index.clear();
				super.clear();
			}
		}
	}

	/**
	 * A view groups rows; accounts_all is full membership and accounts the rows left after
	 * filtering. ch_all holds child folder views and ch the children left after VfDialog
	 * filtering.
	 */
	private static class vf_t {
		final static class Data {
			final String vf_id;
			final String descr;
			/**
			 * System views are drawn in the view colour and, at level 0, stay in the chooser even
			 * when empty.
			 */
			final boolean system;
			final route_t.List accounts = new route_t.List();
			final route_t.List accounts_all = new route_t.List();
			final List ch = new List();
			final List ch_all = new List();
			final OnFilterHandler onFilterHandler;
			final Comparator<route_t.Data> onSortHandler;
			int level = 0;
			boolean expanded = false;

			Data(String vf_id, String descr, boolean system) {
				this.vf_id = vf_id;
				this.descr = descr;
				this.system = system;
				this.onFilterHandler = null;
				this.onSortHandler = null;
			}

			Data(String vf_id, String descr, boolean system, OnFilterHandler onFilterHandler, Comparator<route_t.Data> onSortHandler) {
				this.vf_id = vf_id;
				this.descr = descr;
				this.system = system;
				this.onFilterHandler = onFilterHandler;
				this.onSortHandler = onSortHandler;
			}

			/**
			 * Refills accounts from accounts_all: rows must match the words, then the view's
			 * handler if any, and are sorted only when a comparator is set. Null params are passed
			 * to compare as they are.
			 */
			void filter(final String[] params) {
				accounts.clear();
				final int size = accounts_all.size();
				for (int i = 0; i < size; i++) {
					route_t.Data row = accounts_all.get(i);
					if (row != null && row.a.compare(params)) {
						if (onFilterHandler == null || onFilterHandler.is(row)) accounts.add(row);
					}
				}
				if (onSortHandler != null && !accounts.isEmpty()) Collections.sort(accounts, onSortHandler);
			}
		}

		static public class List extends ArrayList<Data> {
			/**
			 * All rows, used by gpsEvent to update distances, and the fix those distances came
			 * from.
			 */
			route_t.List masterData;
			Location distanceLocation;

			void attachMasterData(route_t.List masterData, Location myLng) {
				this.masterData = masterData;
				this.distanceLocation = myLng;
			}

			Data find(String vf_id) {
				final int size = size();
				for (int i = 0; i < size; i++) {
					Data r = get(i);
					if (r != null && Global.compareID(vf_id, r.vf_id)) return r;
				}
				return null;
			}

			/**
			 * Null views are dropped, so builders can return null for views that should not
			 * appear.
			 */
			public boolean add(Data row) {
				if (row == null) return false;
				return super.add(row);
			}
		}
	}

	/**
	 * Extra membership test a view applies while filtering, after the word match.
	 */
	private interface OnFilterHandler {
		boolean is(route_t.Data row);
	}

	/**
	 * Row actions that the list items and the row's buttons forward here.
	 */
	protected interface OnRowHandler {
		void onStartPending(final route_t.Data row);

		void onStartDiscard(final route_t.Data row);

		void onStartActivity(final route_t.Data row, final boolean joint);

		void onStartRoute(final route_t.Data row);
	}

	/**
	 * List dialog of employees with their last review. sharedLock lets the callback fire at most
	 * once, even on quick repeated taps.
	 */
	private static class EmployeeDialog extends BaseAdapter implements AdapterView.OnItemClickListener, DialogInterface.OnClickListener {
		private final AtomicBoolean sharedLock = new AtomicBoolean(false);
		private final employees_t.List dataList;
		private final LayoutInflater inflater;
		private final String scoreFormat;
		private final Callback cb;
		private final Dialog dialog;

		EmployeeDialog(Context context, LayoutInflater inflater, employees_t.List dataList, Callback cb) {
			this.inflater = inflater;
			this.dataList = dataList;
			this.cb = cb;
			this.scoreFormat = context.getString(R.string.points);

			final View baseView = inflater.inflate(R.layout.dialog_list, null);
			final ListView listView = (ListView) baseView.findViewById(R.id.listView);
			this.dialog = new DialogBuilder(context).setTitle(R.string.users).setView(baseView)
					.setNegativeButton(R.string.cancel, this).create();
			{
				listView.setAdapter(this);
				listView.setOnItemClickListener(this);
			}
		}

		public int getCount() { return dataList.size(); }

		public Object getItem(int position) { return dataList.get(position); }

		public long getItemId(int position) { return position; }

		public View getView(int position, View convertView, ViewGroup parent) {
			Row row;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.term_route_employee, parent, false);
				row = new Row(convertView, scoreFormat);
				convertView.setTag(row);
			} else row = (Row) convertView.getTag();
			// Odd and even rows get different backgrounds.
			row.set(dataList.get(position), (position % 2 != 0 ? R.drawable.bg_trow_odd : R.drawable.bg_trow_even));
			return convertView;
		}

		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			dialog.dismiss();
			if (!sharedLock.getAndSet(true)) cb.put(dataList.get(position));
		}

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}

		void show() { dialog.show(); }

		interface Callback {
			void put(employees_t.Data employee);
		}

		private static class Row {
			private final View baseView;
			private final String scoreFormat;
			private final View delimView;
			private final TextView text1View;
			private final TextView scoreView;
			private final TextView slaView;
			private final TextView note0View;
			private final TextView note1View;
			private final TextView note2View;

			public Row(final View baseView, final String scoreFormat) {
				this.baseView = baseView;
				{
					this.scoreFormat = scoreFormat;
					this.delimView = baseView.findViewById(R.id.delim);
					this.text1View = (TextView) baseView.findViewById(R.id.text1);
					this.scoreView = (TextView) baseView.findViewById(R.id.score);
					this.slaView = (TextView) baseView.findViewById(R.id.sla);
					this.note0View = (TextView) baseView.findViewById(R.id.note0);
					this.note1View = (TextView) baseView.findViewById(R.id.note1);
					this.note2View = (TextView) baseView.findViewById(R.id.note2);
				}
			}

			public void set(final employees_t.Data item, int resId) {
				text1View.setText(item.descr);
				scoreView.setText(item.assessment == null ? null : String.format(scoreFormat, Global.fmtDoubleL(item.assessment, 2)));
				slaView.setText(item.SLA == null ? null : Global.fmtPercentageL(item.SLA * 100d));
				note0View.setText(item.note0);
				note0View.setVisibility(Global.isEmptyString(item.note0) ? View.GONE : View.VISIBLE);
				note1View.setText(item.note1);
				note1View.setVisibility(Global.isEmptyString(item.note1) ? View.GONE : View.VISIBLE);
				note2View.setText(item.note2);
				note2View.setVisibility(Global.isEmptyString(item.note2) ? View.GONE : View.VISIBLE);
				// The divider shows only when at least one note is present.
				delimView.setVisibility(Global.isEmptyString(item.note0) && Global.isEmptyString(item.note1) && Global.isEmptyString(item.note2) ? View.GONE : View.VISIBLE);
				baseView.setBackgroundResource(resId);
			}
		}
	}

	/**
	 * Chooser of activity types for one account, with alerts for unapproved, locked or hidden
	 * accounts. sharedLock lets the callback fire at most once.
	 */
	private static class ActivityDialog extends BaseAdapter implements AdapterView.OnItemClickListener, DialogInterface.OnClickListener {
		private final AtomicBoolean sharedLock = new AtomicBoolean(false);
		private final activity_types_t.List rows;
		private final route_t.Data data;
		private final LayoutInflater inflater;
		private final Callback cb;
		private final Dialog dialog;

		public ActivityDialog(Context context, LayoutInflater inflater, activity_types_t.List rows, route_t.Data data, Callback cb) {
			this.inflater = inflater;
			this.rows = rows;
			this.data = data;
			this.cb = cb;

			final View baseView = inflater.inflate(R.layout.term_route_activity, null);
			final ListView listView = (ListView) baseView.findViewById(R.id.listView);
			{
				Visibility.set(baseView, R.id.alert, (data.a.approved ? View.GONE : View.VISIBLE));
				Visibility.set(baseView, R.id.alert2, (data.a.locked ? View.VISIBLE : View.GONE));
				Visibility.set(baseView, R.id.alert3, (data.a.hidden ? View.VISIBLE : View.GONE));
				LabelTextView.set(baseView, R.id.descr, (Global.isEmptyString(data.a.code) ? data.a.descr : String.format("%1$s: %2$s", data.a.code, data.a.descr)));
				LabelTextView.set(baseView, R.id.address, data.a.address);
			}
			{
				listView.setAdapter(this);
				listView.setOnItemClickListener(this);
			}
			this.dialog = new DialogBuilder(context).setTitle(R.string.route_caption2).setView(baseView)
					.setNegativeButton(R.string.cancel, this).create();
		}

		public int getCount() {
			return rows.size();
		}

		public Object getItem(int position) {
			return rows.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Row row;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.dialog_row_text2, parent, false);
				row = new Row(convertView);
				convertView.setTag(row);
			} else {
				row = (Row) convertView.getTag();
			}
			row.set((activity_types_t.Data) getItem(position), position);
			return convertView;
		}

		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			dialog.dismiss();
			if (!sharedLock.getAndSet(true)) cb.put((activity_types_t.Data) parent.getItemAtPosition(position), data);
		}

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}

		public void show() {
			dialog.show();
		}

		interface Callback {
			void put(activity_types_t.Data type, route_t.Data row);
		}

		private static class Row {
			private final View baseView;
			private final TextView text1, text2;

			Row(View v) {
				this.baseView = v;
				{
					this.text1 = (TextView) v.findViewById(R.id.text1);
					this.text2 = (TextView) v.findViewById(R.id.text2);
				}
			}

			void set(activity_types_t.Data row, int position) {
				text1.setText(row.descr);
				text2.setText(row.note);
				baseView.setBackgroundResource(position % 2 != 0 ? R.drawable.bg_trow_odd : R.drawable.bg_trow_even);
			}
		}
	}

	/**
	 * Holds the plugin only weakly so the load does not keep it alive; if it has been collected,
	 * each step does nothing.
	 */
	private static class AsyncLoad extends AsyncDataLoader<vf_t.List> {
		private final WeakReference<term_route> ref;

		AsyncLoad(term_route ref) {
			super(ref.baseContext());
			this.ref = new WeakReference<term_route>(ref);
		}

		protected void onPreExecute() {
			final term_route plugin = ref.get();
			if (plugin != null) plugin.beforeExecute();
		}

		protected vf_t.List doInBackground() {
			final term_route plugin = ref.get();
			return (plugin != null ? plugin.execute() : null);
		}

		protected void onPostExecute(vf_t.List vf) {
			final term_route plugin = ref.get();
			if (plugin != null) plugin.afterExecute(vf);
		}
	}

	/**
	 * Keeps its own copy of the view's rows, so refilling the view changes the list only after
	 * set() is called again.
	 */
	private static class Adapter extends BaseAdapter {
		private final route_t.List accounts = new route_t.List();
		private final LayoutInflater inflater;
		private final OnRowHandler handler;
		private final boolean joint;
		private final Context context;

		Adapter(Context context, LayoutInflater inflater, OnRowHandler handler, boolean joint) {
			this.context = context;
			this.inflater = inflater;
			this.handler = handler;
			this.joint = joint;
		}

		void set(route_t.List accounts) {
			this.accounts.clear();
			this.accounts.addAll(accounts);
			// notifyDataSetInvalidated is used because the whole list was replaced.
			notifyDataSetInvalidated();
		}

		public int getCount() {
			return accounts.size();
		}

		public Object getItem(int position) {
			return accounts.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Row row;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.term_route_row, parent, false);
				row = new Row(context, convertView, handler, joint);
				convertView.setTag(row);
			} else {
				row = (Row) convertView.getTag();
			}
			row.set(accounts.get(position), (position % 2 != 0 ? R.drawable.bg_trow_odd : R.drawable.bg_trow_even));
			return convertView;
		}
	}

	/**
	 * One list row, reused across positions. Its buttons read the current row from tasksView's
	 * tag, which set() updates, so a recycled view acts on the row it now shows.
	 */
	private static class Row {
		private final Context context;
		private final int disabledcolor, alertcolor, defcolor;
		private final String formatPending, formatDiscard;
		private final View baseView;
		private final TextView descrView;
		private final TextView addressView;
		private final TextView chanView;
		private final TextView potenView;
		private final TextView statusView;
		private final ViewGroup tagsView;
		private final TextView extraView;
		private final View tasksView;
		private final View paramsView;
		private final TextView pendingView;
		private final View moreView;
		private final TextView discardView;

		public Row(final Context context, final View baseView, final OnRowHandler handler, final boolean joint) {
			this.context = context;
			this.disabledcolor = context.getResources().getColor(R.color.disabledcolor);
			this.alertcolor = context.getResources().getColor(R.color.alertcolor);
			this.defcolor = context.getResources().getColor(R.color.defcolor);
			this.formatPending = context.getString(R.string.route_pending);
			this.formatDiscard = context.getString(R.string.route_discard);
			{
				this.baseView = baseView;
				this.descrView = (TextView) baseView.findViewById(R.id.descr);
				this.addressView = (TextView) baseView.findViewById(R.id.address);
				this.chanView = (TextView) baseView.findViewById(R.id.chan);
				this.potenView = (TextView) baseView.findViewById(R.id.poten);
				this.statusView = (TextView) baseView.findViewById(R.id.status);
				this.tagsView = (ViewGroup) baseView.findViewById(R.id.tags);
				this.extraView = (TextView) baseView.findViewById(R.id.extraInfo);
				this.tasksView = baseView.findViewById(R.id.ln0);
				this.paramsView = baseView.findViewById(R.id.ln1);
				this.pendingView = (TextView) baseView.findViewById(R.id.pending);
				this.moreView = baseView.findViewById(R.id.more);
				this.discardView = (TextView) baseView.findViewById(R.id.discard);
			}
			pendingView.setOnClickListener(new OnAtomicClickListener() {
				public void onSafeClick(View v) {
					handler.onStartPending((route_t.Data) tasksView.getTag());
				}
			});
			moreView.setOnClickListener(new OnAtomicClickListener() {
				public void onSafeClick(View v) {
					handler.onStartActivity((route_t.Data) tasksView.getTag(), joint);
				}
			});
			discardView.setOnClickListener(new OnAtomicClickListener() {
				public void onSafeClick(View v) {
					handler.onStartDiscard((route_t.Data) tasksView.getTag());
				}
			});
		}

		/**
		 * bgResId is the background drawable id chosen in Adapter.getView, which is passed to
		 * drawBackground.
		 */
		public void set(final route_t.Data row, int bgResId) {
			// A row that ran today, is pending or is discarded is greyed and shows its status.
			// Pending and discard stay enabled only while none of those three apply and the route
			// allows them. Locked or hidden accounts are struck through, and hidden ones use the
			// alert colour. Otherwise the route's own colour is used when set.
			final boolean executed = row.executed();
			final boolean route = row.route();

			descrView.setText(Global.isEmptyString(row.a.code) ? row.a.descr : String.format("%1$s: %2$s", row.a.code, row.a.descr));
			addressView.setText(row.a.address);
			chanView.setText(simple_t.descr(row.a.chan));
			potenView.setText(simple_t.descr(row.a.poten));
			paramsView.setVisibility(row.a.chan == null && row.a.poten == null ? View.GONE : View.VISIBLE);
			statusView.setVisibility(executed || row.pending || row.discard ? View.VISIBLE : View.GONE);
			statusView.setText(statusText(executed, row));
			attachTags(row.a);
			extraView.setVisibility(Global.isEmptyString(row.extra_info) ? View.GONE : View.VISIBLE);
			extraView.setText(Global.isEmptyString(row.extra_info) ? null : Html.fromHtml(row.extra_info));
			tasksView.setVisibility(route ? View.VISIBLE : View.GONE);
			pendingView.setText(route ? String.format(formatPending, row.t.descr.toLowerCase(Locale.getDefault())) : null);
			pendingView.setEnabled(row.allow_pending && !row.pending && !row.discard && !executed);
			discardView.setText(route ? formatDiscard : null);
			discardView.setEnabled(row.allow_discard && !row.pending && !row.discard && !executed);
			tasksView.setTag(row);

			textStrikeThrough(row.a.locked || row.a.hidden);
			textColor(executed || row.pending || row.discard ? disabledcolor : (row.a.hidden ? alertcolor : (row.color == Color.TRANSPARENT ? defcolor : row.color)));
			term_route.drawBackground(context, baseView, bgResId, row.bgcolor);
			term_route.drawBackground(context, pendingView, bgResId, row.bgcolor);
			term_route.drawBackground(context, moreView, bgResId, row.bgcolor);
			term_route.drawBackground(context, discardView, bgResId, row.bgcolor);
		}

		private void attachTags(final accounts_t.Data a) {
			Visibility.set(tagsView, TagsBuilder.attachTo(context, tagsView, a) == 0 ? View.GONE : View.VISIBLE);
		}

		private void textColor(int color) {
			descrView.setTextColor(color);
			addressView.setTextColor(color);
			chanView.setTextColor(color);
			potenView.setTextColor(color);
		}

		private void textStrikeThrough(boolean strike) {
			term_route.strikeThrough(descrView, strike);
			term_route.strikeThrough(addressView, strike);
			term_route.strikeThrough(chanView, strike);
			term_route.strikeThrough(potenView, strike);
		}

		/**
		 * Status order is done, then pending, then discarded, so a done row shows done even if
		 * also marked pending.
		 */
		private int statusText(boolean executed, route_t.Data row) {
			if (executed) return R.string.route_state0;
			else if (row.pending) return R.string.route_state1;
			else if (row.discard) return R.string.route_state4;
			else return R.string.dash;
		}
	}

	/**
	 * View chooser that rebuilds the filtered view tree in the background each time it opens. It
	 * then selects the current view; expanding toggles a view's children in the flat list.
	 */
	private static abstract class VfDialog extends HierarchyDialog {
		private final vf_t.List rows;
		private final vf_t.Data def;
		private final String[] filters;
		private final String fmt;
		private final int defcolor, vfcolor;
		private vf_t.List dataList = null;

		VfDialog(Context context, LayoutInflater inflater, vf_t.List rows, vf_t.Data def, String[] filters) {
			super(context, inflater, R.string.route_caption1);
			this.rows = rows;
			this.def = def;
			this.filters = filters;
			this.fmt = context.getString(R.string.route_msg1);
			this.defcolor = context.getResources().getColor(R.color.defcolor);
			this.vfcolor = context.getResources().getColor(R.color.vfcolor);
		}

		public int getCount() { return (dataList == null ? 0 : dataList.size()); }

		public Object getItem(int position) { return dataList.get(position); }

		protected int getItemOffset(Object item) { return ((vf_t.Data) item).level; }

		protected String getItemText1(Object item) { return ((vf_t.Data) item).descr; }

		protected String getItemText2(Object item) { return String.format(fmt, ((vf_t.Data) item).accounts.size()); }

		protected boolean getChildIsEmpty(Object item) { return ((vf_t.Data) item).ch.isEmpty(); }

		protected boolean getChildIsExpanded(Object item) { return ((vf_t.Data) item).expanded; }

		protected int getItemTextColor(Object item) { return (((vf_t.Data) item).system ? vfcolor : defcolor); }

		protected int getItemBgColor(Object item) { return (((vf_t.Data) item).level % 2 != 0 ? R.drawable.bg_trow_odd : R.drawable.bg_trow_even); }

		/**
		 * If the next item is deeper, the item is open, and deeper items are removed at position+1
		 * until one of equal or lesser level. Example: A(0), B(1), C(2), D(0) with A open removes
		 * B and C. Otherwise the open parts of its children are inserted.
		 */
		protected void onExpand(Object item, int position) {
			final vf_t.Data row = (vf_t.Data) item;
			if ((position + 1) < dataList.size() && dataList.get(position + 1).level > row.level) {
				for (int i = (position + 1), size = dataList.size(); i < size && dataList.get(i).level > row.level; size = dataList.size()) {
					dataList.remove(i);
				}
				row.expanded = false;
			} else {
				dataList.addAll(position + 1, expanded(row.ch));
				row.expanded = true;
			}
		}

		public void onShow(final DialogInterface dialog) {
			(new _async(context, this, rows, def, filters)).execute();
			super.onShow(dialog);
		}

		/**
		 * Refills each view's accounts with the rows that match the words and its handler, at
		 * ftype 0 only. Top-level system views are kept even when empty; others only when they
		 * have rows. Children are searched only under views that kept rows. Cancelling returns an
		 * empty list. Each view is locked while refilled, the same lock run() takes.
		 */
		private static vf_t.List hierarchy(final AtomicBoolean cancelled, final vf_t.List rows, final String[] filters) {
			final vf_t.List sublist = new vf_t.List();

			final int rows_size = rows.size();
			for (int i = 0; i < rows_size; i++) {
				vf_t.Data row = rows.get(i);
				if (row == null) break;

				synchronized (row) {
					row.accounts.clear();
					row.ch.clear();

					final int accounts_all_size = row.accounts_all.size();
					for (int j = 0; j < accounts_all_size; j++) {
						route_t.Data row2 = row.accounts_all.get(j);
						if (row2 == null) break;

						if (row2.a.ftype == 0 && row2.a.compare(filters)) {
							if (row.onFilterHandler == null || row.onFilterHandler.is(row2)) row.accounts.add(row2);
						}

						if (cancelled.get()) return new vf_t.List();
					}

					if ((row.level == 0 && row.system) || !row.accounts.isEmpty()) {
						sublist.add(row);

						if (!row.ch_all.isEmpty() && !row.accounts.isEmpty())
							row.ch.addAll(hierarchy(cancelled, row.ch_all, filters));
					}
				}
				if (cancelled.get()) return new vf_t.List();
			}
			return sublist;
		}

		/**
		 * Flattens the tree, adding children only under views marked expanded, so a reopened
		 * parent shows the open state its children had before.
		 */
		private static vf_t.List expanded(final vf_t.List rows) {
			final vf_t.List dataList = new vf_t.List();
			final int size = rows.size();
			for (int i = 0; i < size; i++) {
				vf_t.Data row = rows.get(i);
				if (row == null) break;
				dataList.add(row);
				if (row.expanded) dataList.addAll(expanded(row.ch));
			}
			return dataList;
		}

		/**
		 * Position of the current view by id, or INVALID_POSITION when it is missing or null.
		 */
		private static int selected(final vf_t.List dataList, final vf_t.Data item) {
			if (item != null) {
				final int size = dataList.size();
				for (int i = 0; i < size; i++) {
					if (Global.compareID(dataList.get(i).vf_id, item.vf_id)) {
						return i;
					}
				}
			}
			return AdapterView.INVALID_POSITION;
		}

		private vf_t.List execute(final vf_t.List rows, final String[] filters) {
			return expanded(hierarchy(canceled, rows, filters));
		}

		/**
		 * Runs on the UI thread with the flattened list and highlights the current view.
		 */
		private void afterExecute(final vf_t.List dataList, final vf_t.Data item) {
			this.dataList = dataList;
			activateView(selected(dataList, item));
		}

		/**
		 * Builds the list off the UI thread using the dialog's cancel flag; the dialog is held
		 * only weakly.
		 */
		private static class _async extends AsyncDataLoader<vf_t.List> {
			private final WeakReference<VfDialog> ref;
			private final vf_t.List vf_list;
			private final vf_t.Data vf_sel;
			private final String[] filters;

			_async(Context context, VfDialog ref, vf_t.List vf_list, vf_t.Data vf_sel, String[] filters) {
				super(context);
				this.ref = new WeakReference<VfDialog>(ref);
				this.vf_list = vf_list;
				this.vf_sel = vf_sel;
				this.filters = filters;
			}

			protected void onPreExecute() {
			}

			protected vf_t.List doInBackground() {
				final VfDialog plugin = ref.get();
				return (plugin != null ? plugin.execute(vf_list, filters) : null);
			}

			protected void onPostExecute(vf_t.List dataList) {
				final VfDialog plugin = ref.get();
				if (plugin != null) plugin.afterExecute(dataList, vf_sel);
			}
		}
	}

	/**
	 * Discard document for one planned route. It is valid with a chosen type or a non-empty note.
	 */
	private class DiscardDocument extends DocumentData {
		final String account_id, activity_type_id, route_date;
		simple_t.Data type = null;
		String note = null;

		DiscardDocument(final String account_id, final String activity_type_id, final String route_date) {
			super(termParams(), new Date(), myLoc().get());
			this.account_id = account_id;
			this.activity_type_id = activity_type_id;
			this.route_date = route_date;
		}

		public PacketParams getParams(final Date now, final Location myLng, final long doc_id) {
			final PacketParams params = super.getParams(now, myLng, doc_id);
			{
				// Account and type replace the values the base class filled in.
				params.replace("account_id", account_id, true);
				params.replace("activity_type_id", activity_type_id, true);
				params.put("route_date", route_date, true);
				params.put("discard_type_id", simple_t.ID(type), true);
				params.put("doc_note", note, true);
			}
			return params;
		}

		public boolean isValid() { return (type != null || !Global.isEmptyString(note)); }

		public boolean isEmpty() { return Global.isEmptyString(note); }
	}

	/**
	 * Pending counterpart of DiscardDocument, with pending_type_id in place of discard_type_id.
	 */
	private class PendingDocument extends DocumentData {
		final String account_id, activity_type_id, route_date;
		simple_t.Data type = null;
		String note = null;

		PendingDocument(final String account_id, final String activity_type_id, final String route_date) {
			super(termParams(), new Date(), myLoc().get());
			this.account_id = account_id;
			this.activity_type_id = activity_type_id;
			this.route_date = route_date;
		}

		public PacketParams getParams(final Date now, final Location myLng, final long doc_id) {
			final PacketParams params = super.getParams(now, myLng, doc_id);
			{
				params.replace("account_id", account_id, true);
				params.replace("activity_type_id", activity_type_id, true);
				params.put("route_date", route_date, true);
				params.put("pending_type_id", simple_t.ID(type), true);
				params.put("doc_note", note, true);
			}
			return params;
		}

		public boolean isValid() { return (type != null || !Global.isEmptyString(note)); }

		public boolean isEmpty() { return Global.isEmptyString(note); }
	}

	/**
	 * Review of a joint session. Cookie, employee, SLA and score are fixed when created; the notes
	 * and unmarked criteria are added in getParams.
	 */
	private class ReviewDocument extends DocumentData {
		final uids_t unmarked = uids_t.createInstance();
		String note0 = null, note1 = null, note2 = null;

		ReviewDocument(String employee_id, Double SLA, Double assessment) {
			super(termParams(), new Date(), myLoc().get());
			{
				put("c_cookie", Props.get(termParams(), "joint.cookie", null), false);
				put("employee_id", employee_id, true);
				// SLA is stored at Global.SLA_PRECISION and the score at precision 3.
				put("sla", SLA, Global.SLA_PRECISION);
				put("assessment", assessment, 3);
			}
		}

		public PacketParams getParams(final Date now, final Location myLng, final long doc_id) {
			final PacketParams params = super.getParams(now, myLng, doc_id);
			{
				params.put("note0", note0, true);
				params.put("note1", note1, true);
				params.put("note2", note2, true);
				params.put("unmarked", unmarked);
			}
			return params;
		}

		public boolean isValid() { return (!Global.isEmptyString(note0) || !Global.isEmptyString(note1) || !Global.isEmptyString(note2)); }

		public boolean isEmpty() { return (Global.isEmptyString(note0) && Global.isEmptyString(note1) && Global.isEmptyString(note2)); }
	}

	private static class employees_t {

		/**
		 * Reads employees from users (id column 1, name column 2). The review journal then adds
		 * SLA, score and three notes, and a later line for an employee replaces an earlier one.
		 * Returns null when nobody is listed.
		 */
		static List Load(final Context context) {
			final List list = new List();
			{
				final PlainText pt = new PlainText(context, "users") {
					protected boolean onParseLine(int rowno, String[] rowv, int size) {
						// Reading starts at rowno 1, so row 0 is skipped.
						if (rowno > 0 && size >= 3) {
							list.add(new Data(rowv[1], rowv[2]));
						}
						return true;
					}
				};
				pt.load();
			}
			{
				final PlainText pt = new PlainText(context, JournalManager.journalName("review"), "/profile/logs") {
					protected boolean onParseLine(int rowno, String[] rowv, int size) {
						if (rowno > 0 && size >= 7) {
							final Data row = list.find(rowv[1]);
							if (row != null) {
								row.SLA = Global.strtof(rowv[2]);
								row.assessment = Global.strtof(rowv[3]);
								row.note0 = rowv[4];
								row.note1 = rowv[5];
								row.note2 = rowv[6];
							}
						}
						return true;
					}
				};
				pt.load();
			}
			return (list.isEmpty() ? null : list);
		}

		static class Data {
			final String employee_id;
			final String descr;
			Double SLA = null;
			Double assessment = null;
			String note0 = null;
			String note1 = null;
			String note2 = null;

			Data(final String employee_id, final String descr) {
				this.employee_id = employee_id;
				this.descr = descr;
			}
		}

		/**
		 * Index by employee id for find(); a repeated id points the index at the newer row.
		 */
		static class List extends ArrayList<Data> {
			private final HashMap<String, Data> index = new HashMap<String, Data>();

			Data find(String employee_id) {
				return index.get(employee_id);
			}

			public boolean add(Data row) {
				index.put(row.employee_id, row);
				return super.add(row);
			}

			public void clear() {
				index.clear();
				super.clear();
			}
		}
	}
}
