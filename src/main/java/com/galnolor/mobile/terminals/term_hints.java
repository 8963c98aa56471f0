/*
 * Lists hints as rows grouped into containers. The rows come from the "account_hints" table
 * filtered by the terminal's account.id when that is set, and from "my_hints" otherwise. Each
 * loader keeps consecutive lines that share a join code together and inserts a null entry when the
 * code changes. createViews turns each null into a delimiter followed by a new container. The
 * whole list is rebuilt on resume and on refresh, and the panel hides itself when the loader
 * matches no rows.
 */
package com.galnolor.mobile.terminals;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.LabelTextView;
import com.galnolor.mobile.PlainText;
import com.galnolor.mobile.Props;
import com.galnolor.mobile.R;
import com.galnolor.mobile.TermPlugin;

import java.util.ArrayList;

public class term_hints extends TermPlugin {
    /**
     * Captured once in onCreate; null selects the my_hints loader, and any other value selects the
     * account-filtered loader for every later redraw.
     */
    private String account_id = null;
    /**
     * Resolved once in onCreate and reused for every row's descr2 color.
     */
    private int defcolor = 0, alertcolor = 0;
    private LinearLayout baseView = null;

    protected View onCreate() {
        defcolor = getColor(R.color.defcolor);
        alertcolor = getColor(R.color.alertcolor);
        account_id = Props.get(termParams(), "account.id", null);
        baseView = (LinearLayout) inflateBaseView(R.layout.term_hints);
        return baseView;
    }

    protected void onResume() {
        invalidateView();
    }

    protected void onRefresh() {
        invalidateView();
    }

    /**
     * Fills a freshly inflated row; descr2 turns the alert color when the attention flag is set
     * and the default color otherwise.
     */
    private View createView(View v, hint_t.Data data) {
        TextView col1 = (TextView) v.findViewById(R.id.text2);
        LabelTextView.set(v, R.id.text1, data.descr1);
        LabelTextView.set(v, R.id.extraInfo, data.note, true);
        LabelTextView.set(col1, data.descr2);
        col1.setTextColor((data.attention) ? alertcolor : defcolor);
        return v;
    }

    /**
     * A null record adds a delimiter and starts a new container, and the first data record also
     * creates one. For example, [a, b, null, c] becomes container{a, b}, delimiter, container{c}.
     * The loaders add null only before another data entry, so no container ends up empty.
     */
    private void createViews(LayoutInflater inflater, LinearLayout lay, hint_t.List records) {
        LinearLayout group = null;
        int len = (records == null) ? 0 : records.size();
        for (int i = 0; i < len; i++) {
            hint_t.Data data = records.get(i);
            if(data == null){
                lay.addView(inflater.inflate(R.layout.delimiter1, null));
            }
            if (group == null || data == null) {
                group = (LinearLayout) inflater.inflate(R.layout.term_hints_container, null);
                lay.addView(group);
            }
            if (data != null) {
                group.addView(createView(inflater.inflate(R.layout.term_hints_row, null), data));
            }
        }
    }

    private void invalidateView(hint_t.List records) {
        baseView.removeAllViews();
        createViews(layoutInflater(), baseView, records);
        // The loaders return null instead of an empty list, so the panel is GONE exactly when no
        // line matched.
        selfVisibility((records == null) ? View.GONE : View.VISIBLE);
    }

    /**
     * Builds a new loader on every call, so each resume or refresh re-reads the whole table.
     */
    private void invalidateView() {
        invalidateView(
                (account_id == null) ?
                        new MyHintsLoader(baseContext()).get() :
                        new AccountHintsLoader(baseContext(), account_id).get()
        );
    }

    @Override
    public int getSupportedScreens() {
        return MAIN_SCREEN_WORK | MAIN_SCREEN_ACTIVITY;
    }

    private static class hint_t {
        private static class Data {
            final String descr1;
            final String descr2;
            final String note;
            final boolean attention;

            Data(String descr1, String descr2, String note, boolean attention) {
                this.descr1 = descr1;
                this.descr2 = descr2;
                this.note = note;
                this.attention = attention;
            }
        }

        static class List extends ArrayList<Data> {
            List() {
                super();
            }
        }
    }

    /**
     * Columns are the join code, descr1, descr2, note and attention flag. The first line and any
     * line with fewer than five tokens are ignored.
     */
    private static class MyHintsLoader extends PlainText {
        private final hint_t.List dataList = new hint_t.List();
        private String joinCode = null;

        MyHintsLoader(Context context) {
            super(context, "my_hints");
            load();
        }

        protected boolean onParseLine(int line, String[] tokens, int len) {
            if (line > 0 && len >= 5) {
                // a null entry separates groups with different join codes
                if (joinCode != null && !Global.compareID(tokens[0], joinCode))
                    dataList.add(null);
                dataList.add(new hint_t.Data(
                        tokens[1], tokens[2], tokens[3],
                        Global.strtob(tokens[4])
                ));
                joinCode = tokens[0];
            }
            return true;
        }

        hint_t.List get() {
            // An empty list is reported as null, which invalidateView uses to hide the panel.
            return (dataList.isEmpty()) ? null : dataList;
        }
    }

    /**
     * Same layout as MyHintsLoader, shifted right by one column for the account id. Lines for
     * other accounts are skipped without touching joinCode, so matching lines with the same code
     * stay in one group even if other accounts' lines fall between them.
     */
    private static class AccountHintsLoader extends PlainText {
        private final String account_id;
        private final hint_t.List dataList = new hint_t.List();
        private String joinCode = null;

        AccountHintsLoader(Context context, String account_id) {
            super(context, "account_hints");
            this.account_id = account_id;
            load();
        }

        protected boolean onParseLine(int line, String[] tokens, int len) {
            if (line > 0 && len >= 6 && Global.compareID(account_id, tokens[0])) {
                if (joinCode != null && !Global.compareID(tokens[1], joinCode))
                    dataList.add(null);
                dataList.add(new hint_t.Data(
                        tokens[2], tokens[3], tokens[4],
                        Global.strtob(tokens[5])
                ));
                joinCode = tokens[1];
            }
            return true;
        }

        hint_t.List get() {
            return (dataList.isEmpty()) ? null : dataList;
        }
    }
}
