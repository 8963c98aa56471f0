/*
 * Builds a rating tile that shows an employee's weighted score and SLA, and on tap loads criteria,
 * score options, history and earlier journal entries from plain-text tables into an editable
 * document. onCreate computes the totals through Totals.get on the calling thread and registers or
 * unregisters the "rating" route job depending on whether every mandatory criterion has an entry
 * for the current account. A tap starts MainLoader, which runs execute in the background and
 * passes the resulting Document to afterExecute, which opens DocumentView. DocumentView lists the
 * criterias_t.Data rows and opens ScoreDialog to pick a score and note. Closing the document
 * writes the changed rows to the document, user document and journal stores.
 */
package com.galnolor.mobile.terminals;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.location.Location;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnolor.mobile.DataLoader;
import com.galnolor.mobile.DocumentData;
import com.galnolor.mobile.DocumentLayout_L;
import com.galnolor.mobile.Global;
import com.galnolor.mobile.JournalManager;
import com.galnolor.mobile.LabelTextView;
import com.galnolor.mobile.PacketParams;
import com.galnolor.mobile.PlainText;
import com.galnolor.mobile.Props;
import com.galnolor.mobile.R;
import com.galnolor.mobile.TermPlugin;
import com.galnolor.mobile.Visibility;
import com.galnolor.mobile.Watcher;
import com.galnolor.mobile.datatypes.document_t;
import com.galnolor.mobile.datatypes.note_t;
import com.galnolor.mobile.datatypes.simple_t;
import com.galnolor.mobile.datatypes.uids_t;
import com.galnolor.mobile.datatypes.user_document_t;
import com.galnolor.mobile.dialogs.DialogBuilder;
import com.galnolor.mobile.listeners.EditCleanupListener;
import com.galnolor.mobile.listeners.OnAtomicClickListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import static com.galnolor.mobile.Global.*;

public class term_rating extends TermPlugin {
	public final static String DOCTYPE = "rating";

	/**
	 * Both ids are set in onCreate from termParams and then read by execute, Document and
	 * isCompleted, so the loader must not run before onCreate has filled them.
	 */
	private String account_id = null;
	private String employee_id = null;

	@Override
	protected View onCreate() {
		// Without employee.id no tile is built: onCreate returns null and account_id is left
		// unset.
		if((employee_id = Props.get(termParams(), "employee.id", null)) == null) return null;
		account_id = Props.get(termParams(), "account.id", null);

		final String points = getString(R.string.points);
		// get returns null when no journal line for this employee produced a criterion entry; in
		// that case the extra info block is hidden.
		final Totals.Data totals = Totals.createInstance(baseContext(), employee_id).get();
		final View v = inflateBaseView(R.layout.term_rating);
		Visibility.set(v, R.id.extraInfo, totals == null ? View.GONE : View.VISIBLE);
		if(totals != null) {
			LabelTextView.set(v, R.id.score, String.format(points, Global.fmtDoubleL(totals.assessment, 2)));
			// SLA is kept as a fraction, so 0.875 is shown as 87.5 percent.
			LabelTextView.set(v, R.id.sla, Global.fmtPercentageL(totals.SLA * 100.));
		};
		// The job stays registered only while the route asks for a "rating" job and either no
		// totals exist or some mandatory criterion has no entry for account_id; the attention
		// marker appears only in the no-totals case.
		if((totals == null || !isCompleted(totals, account_id)) && term_route.neededJob(termParams(), "rating")) {
			Visibility.set(v, R.id.attention, totals == null ? View.VISIBLE : View.GONE );
			term_route.registerJob("rating", getString(R.string.rating_title));
		}else term_route.unregisterJob("rating");
		v.setOnClickListener(new OnAtomicClickListener() { public void onSafeClick(View vv) { (new MainLoader(term_rating.this)).execute(); }});
		return v;
	}

	/**
	 * Returns true when every mandatory criterion id maps to a Criteria whose scores map holds
	 * account_id, as either a Score or a Nil marker; an empty mandatories list gives true.
	 * Example: mandatories {A, B}, hm holds A with the account but no B, so the result is false.
	 */
	private static boolean isCompleted(Totals.Data totals, String account_id) {
		if(!totals.mandatories.isEmpty())
		for(final simple_t.Data d : totals.mandatories) {
			if(!totals.hm.containsKey(d.id)) return false;
			final Totals.Criteria x = totals.hm.get(d.id);
			if(x == null || !x.scores.containsKey(account_id)) return false;
		}
		return true;
	}

	private void afterExecute(Document doc) {
		// An empty row list keeps the tile on screen and shows a toast instead of opening an empty
		// editor.
		if(doc.rows.isEmpty()) Toast.makeText(baseContext(), R.string.rating_empty, Toast.LENGTH_LONG).show();
		else switchToMainLayout(new DocumentView(doc));
	}

	/**
	 * The table loads run in a fixed order: users yields the department ids that filter criteria,
	 * scores are grouped before criteria are built, and history and journal lines can only attach
	 * to rows already indexed in doc.rows.
	 */
	private Document execute() {
		final Context context = baseContext();
		final Document doc = new Document();
		final HashMap<String,scores_t.List> scores = new HashMap<String,scores_t.List>();
		final uids_t dep_ids = uids_t.createInstance();

		new PlainText(context, "users") {
			protected boolean onParseLine(int lineNo, String[] v, int size) {
				// The first line of every table is skipped; here column 1 is matched to the
				// employee and column 3 holds that employee's department ids.
				if(lineNo > 0 && size >= 4 && compareID(employee_id, v[1])) {
					dep_ids.set(v[3]);
					return false;
				}
				return true;
			}
		}.load();

		new PlainText(context, "rating_scores") {
			protected boolean onParseLine(int lineNo, String[] v, int size) {
				if(lineNo > 0 && size >= 6) {
					// Score options are grouped by column 5, the criterion id; a list under the
					// empty key serves criteria that have no list of their own. An empty wf or
					// score column becomes null, which later makes isNone true for that option.
					scores_t.List list = scores.get(v[5]);
					if(list == null) scores.put(v[5], (list = new scores_t.List()));
					list.add(new scores_t.Data(v[0], v[1], isEmptyString(v[2]) ? null : strtof(v[2]), isEmptyString(v[3]) ? null : strtoi(v[3]), v[4]));
				}
				return true;
			}
		}.load();

		new PlainText(context, "rating_criterias") {
			protected boolean onParseLine(int lineNo, String[] v, int size) {
				// A criterion is kept when the employee has no departments, the criterion lists
				// none, or the two sets overlap. With neither its own score list nor the shared ""
				// list it is dropped. Columns: 0 id, 1 text, 3 weight, 4 mandatory, 5 extra info,
				// 6 group delimiter.
				if(lineNo > 0 && size >= 7 && (dep_ids.isEmpty() || isEmptyString(v[2]) || uids_t.contains(dep_ids, uids_t.createInstance(v[2])))) {
					final scores_t.List list = coalesce(scores.get(v[0]), scores.get(""));
					if(list != null) doc.rows.add(new criterias_t.Data(list, v[0], v[1], strtof(v[3]), strtob(v[4]), v[5], strtob(v[6])));
				}
				return true;
			}
		}.load();

		// History and journal lines only update rows found through doc.rows.find, so both loads
		// are skipped when no criterion was kept.
		if(!doc.rows.isEmpty()) {
			new PlainText(context, "ratings_history") {
				protected boolean onParseLine(int lineNo, String[] v, int size) {
					if(lineNo > 0 && size >= 6 && compareID(employee_id, v[1])) {
						criterias_t.Data x = doc.rows.find(v[2]);
						// Logs are appended in file order; Row and ScoreDialog show the first
						// entries, so the file order decides which history appears.
						if(x != null) x.logs.add(new criterias_t.Log(strtodate(v[0]), strtof(v[3]), v[4], strtob(v[5])));
					}
					return true;
				}
			}.load();

			new PlainText(context, JournalManager.journalName(DOCTYPE), "/profile/logs") {
				protected boolean onParseLine(int lineNo, String[] v, int size) {
					// Only journal lines for this employee (column 3) and this account (column 1)
					// prefill a row; column 5 picks the score option and column 9 the note. A
					// later line for the same criterion overwrites an earlier one, and an unknown
					// score id leaves the row without a score.
					if(lineNo > 0 && size >= 10 && compareID(employee_id, v[3])) {
						criterias_t.Data x = doc.rows.find(v[4]);
						if(x != null && compareID(account_id, v[1])) {
							// def sets both the current and the loaded score, so the row starts
							// unchanged; forced is then set to true so Row shows the note rather
							// than the history line.
							x.def(x.scores.find(v[5]), false);
							x.note.def(v[9], false);
							x.forced = true;
						}
					}
					return true;
				}
			}.load();
		}

		return doc;
	}

	@Override
	public int getSupportedScreens() { return MAIN_SCREEN_ACTIVITY; }

	/**
	 * Holds the criteria rows, with creation time and location captured when the document is
	 * built.
	 */
	private class Document extends DocumentData {
		final criterias_t.List rows = new criterias_t.List();

		Document() {
			super(term_rating.this.termParams(), new Date(), term_rating.this.myLoc().get());
			put("c_cookie", Props.get(termParams(), "joint.cookie", null), false );
			put("employee_id", employee_id, true);
		}

		public PacketParams getParams(Date dateTime, Location location, long docId) {
			final PacketParams params = super.getParams(dateTime, location, docId);
			// rows() counts only changed rows, while SLA and assessment are computed over every
			// row that has a complete score, changed or not.
			params.put("rows", rows.rows());
			params.put("sla", rows.SLA(), Global.SLA_PRECISION);
			params.put("assessment", rows.assessment(), 3);
			return params;
		}

		public ArrayList<PacketParams> getRows() {
			final ArrayList<PacketParams> rows = super.getRows();
			// n counts exported rows only, so numbering stays contiguous: if rows 0 and 2 changed,
			// they go out as row_no 0 and 1.
			for(int i = 0, n = 0, size = this.rows.size(); i < size; i++) {
				criterias_t.Data d = this.rows.get(i);
				if(d != null && d.isValid()) {
					final PacketParams p = new PacketParams();
					p.put("row_no", n++);
					p.put("rating_criteria_id", d.criteria_id, true);
					p.put("criteria_wf", d.wf, Global.WF_PRECISION);
					// A cleared choice is exported with null score fields, which is how a removed
					// rating is written.
					p.put("rating_score_id", d.score == null ? null : d.score.score_id, true);
					p.put("score", d.score == null ? null : d.score.score);
					p.put("score_wf", d.score == null ? null : d.score.wf, Global.WF_PRECISION);
					p.put("note", d.note.get(), true);
					rows.add(p);
				}
			}
			return rows;
		}

		public boolean isValid() {
			return rows.isValid();
		}

		/**
		 * Exactly the negation of rows.isValid: empty means no row differs from its loaded state.
		 */
		public boolean isEmpty() {
			for(int i = 0, size = rows.size(); i < size; i++) {
				if(rows.get(i).isValid()) return false;
			}
			return true;
		}
	}

	/**
	 * The WeakReference does not keep the terminal reachable; if it has been collected,
	 * doInBackground returns null and onPostExecute skips afterExecute.
	 */
	private static class MainLoader extends DataLoader<Document> {
		private final WeakReference<term_rating> ref;

		private MainLoader(term_rating r) { super(r.baseContext()); ref = new WeakReference<term_rating>(r); }

		protected Document doInBackground() { 
			term_rating r = ref.get();
			return r != null ? r.execute() : null;
		}

		protected void onPostExecute(Document doc) {
			term_rating r = ref.get();
			if(r != null) r.afterExecute(doc);
			super.onPostExecute(doc);
		}
	}

	private class DocumentView extends DocumentLayout_L {
		private final Document doc;
		private final View warningView;

		DocumentView(Document doc) {
			super(baseContext(), layoutInflater(), R.string.rating_title);
			this.doc = doc;
			this.warningView = inflateBaseView(R.layout.term_rating_warning);
			changeStatus();
		}

		protected boolean isValidDocument() { return doc.isValid(); }

		protected boolean isEmptyDocument() { return doc.isEmpty(); }

		protected void onBackDocument() {
			// Returns to the tile without writing anything; changes stay only in the in-memory
			// Document.
			switchToMainLayout();
		}

		protected void onCloseDocument() {
			// The same time, location and document id are passed to every store so the three
			// records agree.
			final Date dateTime = new Date();
			final long docId = getDocId();
			final Location location = myLoc().get();
			final PacketParams params = doc.getParams(dateTime, location, docId);
			final ArrayList<PacketParams> rows = doc.getRows();
			document_t.getInstance(context, globalParams(), DOCTYPE).compile(dateTime, params, rows);
			// The user document receives the count of changed rows, not the row list.
			user_document_t.getInstance(context, globalParams(), termParams(), doc.createdDate, DOCTYPE).compile(dateTime, location, docId, doc.rows.rows());
			JournalManager.getInstance(context, DOCTYPE).write( params, rows );
			incrementDocumentCounter();
		}

		protected int docRows() {
			return doc == null ? 0 : doc.rows.size();
		}

		protected Object docItem(int position) {
			return doc.rows.get(position);
		}

		protected View docView(int position, View convertView, ViewGroup parent) {
			View v;
			Row r;
			final criterias_t.Data d = doc.rows.get(position);
			// Rows are recycled through the view tag, so Row.set must reset every field it touches
			// for each position.
			if( convertView == null ) {
				v = inflater.inflate(R.layout.term_rating_row, parent, false);
				r = new Row(context, v);
				v.setTag(r);
			}else{
				r = (Row)(v = convertView).getTag();
			};
			// The drop button is offered only when the row has a current score; dropping calls
			// suppress, which makes a loaded row count as changed, then refreshes the status.
			r.set(d, d.score == null ? null : new OnAtomicClickListener() { 
				public void onSafeClick(View vv) { d.suppress(); changeStatus(); }
			});
			return v;
		}

		protected void docItemClick( AdapterView<?> parent, View v, int position, long id ) {
			final criterias_t.Data d = (criterias_t.Data)docItem(position);
			// Delimiter rows are group headings and open no dialog.
			if(!d.delim) { 
				new ScoreDialog(context, inflater, d, new ScoreDialog.Callback() {
					public void set(criterias_t.Data d, scores_t.Data s, String note) {
						d.score = s; d.note.set(note); changeStatus(); 
					}
				}).show();
			}
		}

		protected boolean docItemLongClick( AdapterView<?> parent, View v, int position, long id ) {
			return false;
		}

		/**
		 * The warning shows while any mandatory row lacks a complete score, but it does not block
		 * Done, which depends only on some row having changed.
		 */
		private void changeStatus() {
			if(doc.rows.incompleteData()) attachWarningView("incompleteData", warningView);
			else detachWarningView("incompleteData");
			setDoneEnabled(doc.isValid());
			refreshDocument();
		}
	}

	/**
	 * Edits local copies of the score and note; data is updated only through the callback on Save.
	 */
	private static class ScoreDialog implements DialogInterface.OnClickListener {
		private final AlertDialog dialog;
		private final criterias_t.Data data;
		private final Callback cb;
		private final EditText noteView;
		private final String dateFormat;
		private final String none;
		private scores_t.Data score;
		private String note;
		private View checkedView = null;

		ScoreDialog(Context context, LayoutInflater inflater, criterias_t.Data data, Callback cb) {
			this.data = data;
			this.cb = cb;
			this.score = data.score;
			this.note = data.note.get();
			this.dateFormat = context.getString(R.string.locale__date_ll);
			this.none = context.getString(R.string.rating_none);

			// The starting note drives the text color: default when either text is empty,
			// important when it differs, disabled when it matches.
			final String original_note = this.note;
			final int defcolor = context.getResources().getColor(R.color.defcolor);
			final int disabledcolor = context.getResources().getColor(R.color.disabledcolor);
			final int importantcolor = context.getResources().getColor(R.color.importantcolor);

			final View v = inflater.inflate(R.layout.term_rating_score, null);
			final LinearLayout fieldsH = (LinearLayout)v.findViewById(R.id.logsLayout);
			final LinearLayout fieldsS = (LinearLayout)v.findViewById(R.id.scoresLayout);
			noteView = (EditText)v.findViewById(R.id.note);
			LabelTextView.set(v, R.id.text1, data.descr);
			LabelTextView.set(v, R.id.text2, data.extraInfo, true);
			EditCleanupListener.set(noteView);
			Visibility.set(v, R.id.mandatory, data.mandatory ? View.VISIBLE : View.GONE );

			dialog = (new DialogBuilder(context))
				.setTitle(R.string.rating_caption)
				.setView(v)
				.setNegativeButton(R.string.cancel, this)
				.setPositiveButton(R.string.save, this)
				.create();

			// The note text and button state are applied in onShow because AlertDialog.getButton
			// returns null until the dialog is shown, and changeStatus uses that button.
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				public void onShow(DialogInterface dlg) {
					noteView.setText(note);
					changeStatus();
				}
			});

			Watcher.set(noteView, new Watcher.TW() {
				protected void onRefresh(String text) {
					if(text.isEmpty() || original_note.isEmpty()) noteView.setTextColor(defcolor);
					else if(!compareID(text, original_note)) noteView.setTextColor(importantcolor);
					else noteView.setTextColor(disabledcolor);

					note = text;
					changeStatus();
				}
			});

			// At most four history entries are listed, each after a delimiter; the layout is
			// visible only when it holds more than one child.
			for(int i = 0, m = 4, n = data.logs.size(); i < n && i < m; i++) {
				fieldsH.addView(inflater.inflate(R.layout.delimiter1, null));
				fieldsH.addView(historyLine(inflater, data.logs.get(i)));
			}
			fieldsH.setVisibility(fieldsH.getChildCount() > 1 ? View.VISIBLE : View.GONE );

			for(int i = 0, n = data.scores.size(); i < n; i++) {
				fieldsS.addView(inflater.inflate(R.layout.delimiter1, null));
				fieldsS.addView(scoreLine(inflater, data.scores.get(i)));
			}
			// A final line with no option lets the user clear the score.
			fieldsS.addView(inflater.inflate(R.layout.delimiter1, null));
			fieldsS.addView(scoreLine(inflater, null));
		}

		public void onClick(DialogInterface dlg, int which) {
			// Save forwards only a real change; the note is dropped to null when no score is
			// selected. Both buttons dismiss the dialog.
			if(which == DialogInterface.BUTTON_POSITIVE && isValid()) {
				cb.set( this.data, this.score, (this.score != null ? this.note : null) );
			}
			dlg.dismiss();
		}

		void show() { dialog.show(); }

		/**
		 * Scores are compared by reference, which works because every option comes from
		 * data.scores, so re-selecting the loaded option counts as unchanged.
		 */
		private boolean isValid() { return (score != data.score) || !compareID(note, data.note.get()); }

		private View scoreLine(LayoutInflater inflater, final scores_t.Data x) {
			final View v = inflater.inflate(R.layout.dialog_row_text2_cookie, null);
			final View cookie = v.findViewById(R.id.cookie);
			LabelTextView.set(v, R.id.text1, x == null ? none : x.descr );
			LabelTextView.set(v, R.id.text2, x != null ? x.extraInfo : null, true);
			// The option matching the current score, or the empty line when there is none, starts
			// checked and is remembered in checkedView.
			if( (x == null && score == null) || (x != null && x.compare(score)) ) {
				checkedView = cookie;
				cookie.setVisibility(View.VISIBLE);
			}else cookie.setVisibility(View.INVISIBLE);

			v.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View vv) {
					// checkedView lets the previous check mark be hidden, so exactly one line
					// appears selected; choosing the empty line also clears the note text.
					if(checkedView != null) checkedView.setVisibility(View.INVISIBLE);
					if(x == null) noteView.setText("");
					cookie.setVisibility(View.VISIBLE);
					score = x;
					checkedView = cookie;
					changeStatus();
				}
			});
			return v;
		}

		private View historyLine(LayoutInflater inflater, criterias_t.Log x) {
			final View v = inflater.inflate(R.layout.term_rating_log, null);
			LabelTextView.set(v, R.id.date, String.format(dateFormat, x.fix_date));
			LabelTextView.set(v, R.id.score, fmtDoubleL(x.score, 2) );
			LabelTextView.set(v, R.id.note, x.note, true);
			return v;
		}

		private void changeStatus() {
			// Save is enabled only when something changed, and the note is editable only while a
			// score is selected.
			dialog.getButton( DialogInterface.BUTTON_POSITIVE ).setEnabled(isValid());
			noteView.setEnabled(score != null);
		}

		interface Callback { void set(criterias_t.Data d, scores_t.Data s, String note); }
	}

	/**
	 * Caches colors, strings and child views for one list row so Row.set does no lookups while
	 * scrolling.
	 */
	private static class Row {
		private final int defcolor, disabledcolor, alertcolor;
		private final String dash;	
		private final String tag;
		private final String[] nil;
		private final String fmt;
		private final TextView groupLine;
		private final View ratingLine;
		private final TextView text1View;
		private final TextView text2View;
		private final TextView scoreView;
		private final View cookieView;
		private final View mandatoryView;
		private final View dropView;

		Row(Context context, View v) {
			this.defcolor = context.getResources().getColor(R.color.defcolor);
			this.disabledcolor = context.getResources().getColor(R.color.disabledcolor);
			this.alertcolor = context.getResources().getColor(R.color.alertcolor);
			this.dash = context.getString(R.string.dash);
			this.tag = context.getString(R.string.tag_delim);
			this.nil = new String[]{ context.getString(R.string.rating_nil0), context.getString(R.string.rating_nil1) };
			this.fmt = context.getString(R.string.rating_log);
			this.groupLine = (TextView)v.findViewById(R.id.ln0);
			this.ratingLine = v.findViewById(R.id.ln1);
			this.text1View = (TextView)v.findViewById(R.id.text1);
			this.text2View = (TextView)v.findViewById(R.id.text2);
			this.scoreView = (TextView)v.findViewById(R.id.score);
			this.cookieView = v.findViewById(R.id.cookie);
			this.mandatoryView = v.findViewById(R.id.mandatory);
			this.dropView = v.findViewById(R.id.dropData);
		}

		void set(criterias_t.Data d, OnAtomicClickListener cb) {
			final String info;
			// Unchanged rows not loaded from the journal show the first history entry; a chosen
			// option without a numeric score shows its text joined with the note; other rows show
			// only the note.
			if(!d.forced && !d.isValid()) info = fmtLog(d.logs);
			else if(d.score != null && d.score.score == null) {
				final ArrayList<String> list = new ArrayList<String>();
				final String note = d.note.get();
				list.add(d.score.descr); if(!isEmptyString(note)) list.add(note);
				info = TextUtils.join(tag, list);
			}else info = d.note.get();

			groupLine.setVisibility(!d.delim ? View.GONE : View.VISIBLE);
			ratingLine.setVisibility(!d.delim ? View.VISIBLE : View.GONE);
			groupLine.setText(d.delim ? d.descr : null);
			text1View.setText(d.delim ? null : d.descr);
			text2View.setText(!d.delim && !isEmptyString(info) ? Html.fromHtml(info) : null);
			text2View.setVisibility(isEmptyString(info) ? View.GONE : View.VISIBLE);
			// Score text is bold and colored only for changed rows, using the alert color when the
			// option's wf is below 0.75.
			scoreView.setText(d.delim ? null : fmtScore(d.score, d.isValid()) );
			scoreView.setTypeface(null, d.delim || !d.isValid() ? Typeface.NORMAL : Typeface.BOLD );
			scoreView.setTextColor(d.delim || !d.isValid() ? disabledcolor : (d.isNegative() ? alertcolor : defcolor) );
			cookieView.setVisibility(d.delim || !d.isValid() ? View.INVISIBLE : View.VISIBLE );
			mandatoryView.setVisibility(d.mandatory && d.score == null ? View.VISIBLE : View.GONE );
			dropView.setVisibility(cb == null ? View.INVISIBLE : View.VISIBLE);
			dropView.setOnClickListener(cb);
		}

		/**
		 * A changed row with no score (cleared) shows nil[1], an option without a numeric value
		 * shows nil[0], a numeric option shows the integer, and an untouched empty row shows a
		 * dash.
		 */
		private String fmtScore(scores_t.Data x, boolean valid) {
			if(x == null && valid) return nil[1]; 
			else if(x != null && x.score == null) return nil[0];
			else if(x != null) return fmtInteger(x.score);
			else return dash;
		}

		private String fmtLog(criterias_t.Log x) {
			// Only entries flagged recent are formatted; the line break is inserted only when a
			// note exists, so a noteless entry ends after the score.
			return !x._isRecentData ? null : String.format(
				fmt,
				x.fix_date, 
				fmtDoubleL(x.score, 2),
				isEmptyString(x.note) ? "" : "<br/>",
				x.note
			);
		}

		private String fmtLog(ArrayList<criterias_t.Log> list) { return list.isEmpty() ? null : fmtLog(list.get(0)); }
	}

	private static class criterias_t {
		/**
		 * add keeps a map by criterion id in step with the list; with duplicate ids both rows stay
		 * listed but find returns the last one added.
		 */
		private static class List extends ArrayList<Data> {
			private final HashMap<String,Data> index;

			private List() {
				this.index = new HashMap<String,Data>();
			}

			Data find(String criteria_id) { return index.get(criteria_id); }

			/**
			 * Counts rows that differ from their loaded state; this is the figure exported as the
			 * rows parameter.
			 */
			int rows() {
				int n = 0;
				for(int i = 0, size = size(); i < size; i++) {
					if(get(i).isValid()) n++;
				}
				return n;
			}

			/**
			 * Weighted mean of the options' wf over rows with a complete score, normalized by
			 * those rows' weights. Example: A weight 2 with wf 1.0, B weight 1 with wf 0.5, C
			 * unscored gives (2/3)*1.0 + (1/3)*0.5 = 0.833. With no scored row both sums stay 0
			 * and no division runs.
			 */
			private double SLA() { 
				int size = size();
				double wf = 0.;
				for(int i = 0; i < size; i++) {
					final Data d = get(i);
					wf += d.isNone() ? 0. : d.wf;
				}
				double SLA = 0.;
				for(int i = 0; i < size; i++) {
					final Data d = get(i);
					SLA += d.isNone() ? 0. : (d.wf / wf) * d.score.wf.doubleValue();
				}
				return SLA;
			}

			/**
			 * Same weighting applied to integer scores: with the weights above, scores 5 and 2
			 * give (2/3)*5 + (1/3)*2 = 4.
			 */
			private double assessment() { 
				int size = size();
				double wf = 0.;
				for(int i = 0; i < size; i++) {
					final Data d = get(i);
					wf += d.isNone() ? 0. : d.wf;
				}
				double assessment = 0.;
				for(int i = 0; i < size; i++) {
					final Data d = get(i);
					assessment += d.isNone() ? 0. : (d.wf / wf) * d.score.score.intValue();
				}
				return assessment;
			}

			boolean isValid() {
				for(int i = 0, size = size(); i < size; i++) {
					if(get(i).isValid()) return true;
				}
				return false;
			}

			/**
			 * True when a mandatory row has no score, or its option lacks a score or wf value.
			 */
			boolean incompleteData() {
				for(int i = 0, size = size(); i < size; i++) {
					final Data d = get(i);
					if(d.mandatory && d.isNone()) return true;
				}
				return false;
			}

			@Override
			public boolean add(Data x) {
				index.put(x.criteria_id, x);
				return super.add(x);
			}

			@Override
			public void clear() {
				index.clear();
				super.clear();
			}
		}

		/**
		 * score is the current choice and scoreL the one loaded from the journal; isValid compares
		 * the two to tell whether the row changed.
		 */
		private static class Data {
			final note_t note = note_t.createInstance();
			final scores_t.List scores;
			final String criteria_id;
			final String descr;
			final double wf;
			boolean mandatory;
			final String extraInfo;
			final boolean delim;

			final ArrayList<Log> logs = new ArrayList<Log>();
			scores_t.Data score = null;
			scores_t.Data scoreL = null;
			boolean forced = false;

			Data(scores_t.List scores, String criteria_id, String descr, double wf, boolean mandatory, String extraInfo, boolean delim) { 
				this.scores = scores;
				this.criteria_id = criteria_id;
				this.descr = descr;
				this.wf = wf;
				this.mandatory = mandatory;
				this.extraInfo = extraInfo;
				this.delim = delim;
			}

			boolean isNegative() { return score != null && score.isNegative(); }

			boolean isNone() { return score == null || score.score == null || score.wf == null; }

			/**
			 * Changed when exactly one of score and scoreL is null, when both are set with
			 * different ids, or when the note reports itself valid. Example: loaded A, then
			 * cleared, leaves score null and scoreL A, so the row counts as changed.
			 */
			boolean isValid() { 
				return ((score == null || scoreL == null) && score != scoreL) ||
					(score != null && scoreL != null && !compareID(score.score_id, scoreL.score_id)) ||
						note.isValid();
			}

			/**
			 * Sets the current and loaded score together so the row starts unchanged; flag is
			 * stored in forced.
			 */
			void def(scores_t.Data scoreL, boolean flag) { this.scoreL = score = scoreL; this.forced = flag; }

			/**
			 * Clears only the current choice; scoreL is kept, so a row loaded with a score becomes
			 * changed.
			 */
			void suppress() { score = null; }
		}

		private static class Log {
			final Date fix_date;
			final double score;
			final String note;
			final boolean _isRecentData;

			Log(Date fix_date, double score, String note, boolean isRecentData) { 
				this.fix_date = fix_date;
				this.score = score;
				this.note = note;
				this._isRecentData = isRecentData;
			}
		}
	}

	/**
	 * Replays the rating journal for one employee across all users to build per-criterion averages
	 * and overall SLA and assessment figures.
	 */
	public static class Totals {
		public static class Nil {}

		public static class Score {
			final double wf;
			final int score;

			Score(double wf, int score) { this.wf = wf; this.score = score; }
		}

		public static class AvgValues {
			double SLA = 0.;
			double assessment = 0.;
		}

		public static class Criteria {
			/**
			 * Keyed by the user id from journal column 1; each value is a Score, or a Nil marker
			 * for an entry that had a score id but no numeric values.
			 */
			final HashMap<String, Object> scores = new HashMap<String,Object>();
			final AvgValues avg = new AvgValues();
			final double wf;
			final simple_t.Data ptr;

			Criteria(simple_t.Data ptr, double wf, String user_id) {
				this.ptr = ptr;
				this.wf = wf;
				scores.put(user_id, new Nil());
			}

			Criteria(simple_t.Data ptr, double wf, String user_id, double s_wf, int score) {
				this.ptr = ptr;
				this.wf = wf;
				scores.put(user_id, new Score(s_wf, score));
			}

			void add(String user_id, double s_wf, int score) { scores.put(user_id, new Score(s_wf, score)); }

			void add(String user_id) { scores.put(user_id, new Nil()); }

			void remove(String user_id) { scores.remove(user_id); }

			boolean isEmpty() { return scores.isEmpty(); }

			/**
			 * Nil entries do not count, so a criterion holding only Nil markers is left out of the
			 * averages.
			 */
			boolean isScored() {
				for(Map.Entry<String,Object> e : scores.entrySet()) {
					if(e.getValue() instanceof Score) return true;
				}
				return false;
			}
		}

		public static class Data {
			final double SLA, assessment;
			final HashMap<String, Criteria> hm;
			final ArrayList<Criteria> scored;
			final simple_t.List mandatories;

			private Data(double SLA, double assessment, HashMap<String, Criteria> hm, ArrayList<Criteria> scored, simple_t.List mandatories) { 
				this.SLA = SLA;
				this.assessment = assessment;
				this.hm = hm; 
				this.scored = scored;
				this.mandatories = mandatories;
			}
		}

		private final Context context;
		private final String employee_id;

		private Totals(Context context, String employee_id) { 
			this.context = context;
			this.employee_id = employee_id;
		}

		Data get() {
			final simple_t.List criterias = new simple_t.List();
			final simple_t.List mandatories = new simple_t.List();
			final ArrayList<Criteria> scored = new ArrayList<Criteria>();
			final HashMap<String, Criteria> hm = new HashMap<String, Criteria>();
			final uids_t dep_ids = uids_t.createInstance();

			new PlainText(context, "users") {
				protected boolean onParseLine(int lineNo, String[] v, int size) {
					if(lineNo > 0 && size >= 4 && compareID(employee_id, v[1])) {
						dep_ids.set(v[3]);
						return false;
					}
					return true;
				}
			}.load();

			new PlainText(context, "rating_criterias") {
				protected boolean onParseLine(int lineNo, String[] v, int size) {
					// Filters criteria by department the same way execute does, but needs only
					// five columns; column 4 marks mandatory criteria.
					if(lineNo > 0 && size >= 5 && (dep_ids.isEmpty() || isEmptyString(v[2]) || uids_t.contains(dep_ids, uids_t.createInstance(v[2])))) {
						simple_t.Data tmp = new simple_t.Data(v[0], v[1], null);
						criterias.add(tmp);
						if(strtob(v[4])) mandatories.add(tmp);
					}
					return true;
				}
			}.load();

			new PlainText(context, JournalManager.journalName(DOCTYPE), "/profile/logs") {
				protected boolean onParseLine(int lineNo, String[] v, int size) {
					if(lineNo > 0 && size >= 10 && compareID(employee_id, v[3])) {
						// Journal lines are applied in order: an empty score id removes that
						// user's entry and drops the criterion once it is empty, numeric wf and
						// score add a Score, otherwise a Nil. A new criterion is created only with
						// a score id, taking its weight from column 6.
						if(hm.containsKey(v[4])) {
							if(isEmptyString(v[5])) { 
								hm.get(v[4]).remove(v[1]); 
								if(hm.get(v[4]).isEmpty()) hm.remove(v[4]);
							}else if(!isEmptyString(v[7]) && !isEmptyString(v[8])) {
								hm.get(v[4]).add(v[1], strtof(v[7]), strtoi(v[8]));
							}else hm.get(v[4]).add(v[1]);
						}else if(!isEmptyString(v[5])) {
							if(!isEmptyString(v[7]) && !isEmptyString(v[8])) {
								hm.put(v[4], new Criteria(criterias.find(v[4]), strtof(v[6]), v[1],strtof(v[7]), strtoi(v[8]) ));
							}else hm.put(v[4], new Criteria(criterias.find(v[4]), strtof(v[6]), v[1]) );
						}
					}
					return true;
				}
			}.load();

			// Each scored criterion averages its users' Score entries, then is weighted by its
			// weight over the summed weights of scored criteria. Example: X weight 1 with scores 4
			// and 2 averages 3, Y weight 3 with one 5, so assessment = (1/4)*3 + (3/4)*5 = 4.5.
			double SLA = 0, assessment = 0, wf = 0.;
			if(!hm.isEmpty()) {
				for(Map.Entry<String, Criteria> e : hm.entrySet()) wf += e.getValue().isScored() ? e.getValue().wf : 0.;
				for(Map.Entry<String, Criteria> e : hm.entrySet()) {
					final Criteria x = e.getValue();
					if(x != null && x.isScored()) {
						double SLA1 = 0., assessment1 = 0.;
						int n = 0;
						for(Map.Entry<String,Object> s : x.scores.entrySet()) {
							if(s.getValue() instanceof Score) {
								final Score sc = (Score)s.getValue();
								SLA1 += sc.wf;
								assessment1 += sc.score;
								n++;
							}
						}
						if(n > 0) {
							x.avg.SLA = SLA1 / n; 
							x.avg.assessment = assessment1 / n; 
							SLA += (x.wf/wf) * x.avg.SLA;
							assessment += (x.wf/wf) * x.avg.assessment;
						}
					}
				}
				// scored follows the order of rating_criterias rather than the hash map order.
				for(simple_t.Data d : criterias) {
					if(hm.containsKey(d.id)) {
						Criteria tmp = hm.get(d.id);
						if(tmp != null && tmp.isScored()) scored.add(tmp);
					}
				}
			}
			// Null whenever no criterion has any entry, even when criteria are defined, which
			// onCreate treats as no totals.
			return hm.isEmpty() ? null : new Data(SLA, assessment, hm, scored, mandatories);
		}

		static Totals createInstance(Context context, String employee_id) { return new Totals(context, employee_id); }
	}

	private static class scores_t {
		/**
		 * add keeps the id map in step with the list so journal score ids resolve through find.
		 */
		private static class List extends ArrayList<Data> {
			private final HashMap<String, Data> index;

			private List() { this.index = new HashMap<String,Data>(); }

			Data find(String score_id) { return index.get(score_id); }

			@Override
			public boolean add(Data x) {
				index.put(x.score_id, x);
				return super.add(x);
			}

			@Override
			public void clear() {
				index.clear();
				super.clear();
			}
		}

                private static class Data {
                        final String score_id;
						final String descr;
						final Double wf;
						final Integer score;
						final String extraInfo;

						Data(String score_id, String descr, Double wf, Integer score, String extraInfo) {
							this.score_id = score_id; 
							this.descr = descr;
							this.wf = wf;
							this.score = score;
							this.extraInfo = extraInfo;
						}

						/**
						 * Negative below a wf of 0.75: 0.5 is negative, 0.75 is not, and a null wf
						 * never is.
						 */
						boolean isNegative() { return wf != null && wf < (3./4.); }

						/**
						 * Matches by score id; a null argument is never equal.
						 */
						boolean compare(Data x) { return x != null && compareID(score_id, x.score_id); }
                }
	}
}
