/*
 * Loads the "info_materials" table when the panel is tapped. It keeps the rows that match the
 * terminal's retail chain and channel and whose file resolves, then shows a toast if none remain
 * or replaces the main layout with a list report. Each list row shows the title, a size label
 * formatted for the content type, and a share button when the material allows sharing. Tapping a
 * row opens it in a viewer chosen by MIME type. Back compiles a user report stamped with the
 * current time and last location before returning to the main layout.
 */
package com.galnolor.mobile.terminals;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.LabelTextView;
import com.galnolor.mobile.PlainText;
import com.galnolor.mobile.Props;
import com.galnolor.mobile.R;
import com.galnolor.mobile.ReportLayout_L;
import com.galnolor.mobile.TermPlugin;
import com.galnolor.mobile.datatypes.uids_t;
import com.galnolor.mobile.datatypes.user_report_t;
import com.galnolor.mobile.listeners.OnAtomicClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class term_info_materials extends TermPlugin {
    /**
     * Serves as the table name, the user report code and the key passed to viewZht.
     */
    private final static String CODE = "info_materials";

    protected View onCreate() {
        View v = inflateBaseView(R.layout.plugin_text1);
        LabelTextView.set(v, R.id.text1, R.string.info_materials);

        v.setOnClickListener(new OnAtomicClickListener() {
            public void onSafeClick(View v) {
                execute();
            }
        });

        return v;
    }

    private void execute() {
        final Context C = baseContext();
        info_materials_t.List dataList = new info_materials_t.List();

        // A null parameter disables that filter, so every row passes it.
        final String rc_id = Props.get(termParams(), "account.retail_chain.id", null);
        final String chan_id = Props.get(termParams(), "account.channel.id", null);

        new PlainText(C, CODE) {
            protected boolean onParseLine(int line, String[] t, int len) {
                // A row passes each filter when the terminal parameter is null, the row's cell is
                // empty, or the cell matches. The chain cell is compared as one id, while the
                // channel cell is parsed by uids_t as a set, so a row listing chan_id among
                // several channels is kept.
                if (line > 0 && len >= 7 &&
                        (rc_id == null || Global.isEmptyString(t[2]) || Global.compareID(rc_id, t[2])) &&
                        (chan_id == null || Global.isEmptyString(t[3]) || uids_t.createInstance().set(t[3]).contains(chan_id))
                ) {
                    // info_materials_t.List.add drops any entry whose file is null, so dataList
                    // holds only materials with a file.
                    dataList.add(new info_materials_t.Data(
                            t[0], t[1], Global.getBlobFile(C, t[4]), t[5], Global.strtob(t[6])
                    ));
                }
                return true;
            }
        }.load();

        // The emptiness check counts only rows that passed both filters and had a file.
        if (dataList.isEmpty()) {
            Toast.makeText(C, R.string.info_materials_empty, Toast.LENGTH_SHORT).show();
        } else {
            switchToMainLayout(new Rep(dataList));
        }
    }

    /**
     * List adapter for the report screen; the back handler leaves the report, and item clicks open
     * the materials.
     */
    private class Rep extends ReportLayout_L {
        private final user_report_t user_report;
        private final info_materials_t.List dataList;

        Rep(info_materials_t.List dataList) {
            super(baseContext(), layoutInflater(), R.string.info_materials, dataList.size());
            this.dataList = dataList;
            user_report = user_report_t.getInstance(context, globalParams(), termParams(), CODE);
        }

        /**
         * The report is compiled before the layout switch, so leaving the list is what records it.
         */
        public void onBackPressed() {
            user_report.compile(new Date(), myLoc().get());
            switchToMainLayout();
        }

        public int getCount() {
            return (dataList == null) ? 0 : dataList.size();
        }

        public Object getItem(int i) {
            return dataList.get(i);
        }

        public long getItemId(int i) {
            return i;
        }

        public boolean isEnabled(int i) {
            return true;
        }

        public View getView(int i, View v, ViewGroup parent) {
            final info_materials_t.Data data = dataList.get(i);
            // Inflates only when there is no view to reuse and caches the row's views in a Row
            // tag. set() rewrites the text, the background (alternating by index parity) and the
            // share listener, so a reused view keeps no stale handler.
            if (v == null) {
                v = inflater.inflate(R.layout.row_text2_share, parent, false);
                v.setTag(new Row(context, v));
            }
            ((Row) v.getTag()).set(
                    data,
                    (((i % 2) != 0) ? R.drawable.bg_trow_odd : R.drawable.bg_trow_even),
                    (data.isValid() && data.shared) ?
                            new OnAtomicClickListener() {
                                public void onSafeClick(View v) {
                                    shareFile(data.blob, data.content_type, data.descr);
                                }
                            } : null
            );

            return v;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            info_materials_t.Data data = dataList.get(position);
            // Materials without a file are ignored; otherwise the content type picks one of four
            // viewers, and any other type gets a toast.
            if (data.isValid()) {
                if (Global.compareID(data.content_type, "application/pdf")) {
                    viewPdf(data.blob);
                } else if (Global.compareID(data.content_type, "video/mp4")) {
                    viewVideo(data.blob);
                } else if (Global.compareID(data.content_type, "image/jpeg")) {
                    viewImage(data.blob);
                } else if (Global.compareID(data.content_type, "application/zip")) {
                    viewZht(CODE, data.infom_id, data.blob);
                } else {
                    Toast.makeText(context, R.string.unknown_content, Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
            // Returning true consumes the long click, so it does nothing further.
            return true;
        }
    }

    private static class Row {
        private final View baseView;
        /**
         * Format strings are resolved once per row holder, not on every set().
         */
        private final String unkfmt, pdffmt, jpegfmt, mp4fmt, zhtfmt;
        private final TextView text1View, text2View;
        private final View extraView, shareView;

        Row(Context ctx, View v) {
            this.baseView = v;
            unkfmt = ctx.getResources().getString(R.string.lo_unknown);
            pdffmt = ctx.getResources().getString(R.string.lo_pdf);
            jpegfmt = ctx.getResources().getString(R.string.lo_jpeg);
            mp4fmt = ctx.getResources().getString(R.string.lo_mp4);
            zhtfmt = ctx.getResources().getString(R.string.lo_zht);

            text1View = (TextView) v.findViewById(R.id.text1);
            text2View = (TextView) v.findViewById(R.id.text2);
            extraView = v.findViewById(R.id.extraLayout);
            shareView = v.findViewById(R.id.share);
        }

        void set(info_materials_t.Data data, int resid, OnAtomicClickListener onShareClick) {
            text1View.setText(Html.fromHtml(data.descr));
            // file size in megabytes
            text2View.setText(Html.fromHtml(String.format(tags(data), ((double) data.blob.length()) / (1024 * 1024))));
            shareView.setOnClickListener(onShareClick);
            // The share area is hidden whenever no listener is given, i.e. for materials that are
            // not shared or have no file.
            extraView.setVisibility((onShareClick == null) ? View.GONE : View.VISIBLE);
            baseView.setBackgroundResource(resid);
            // The title is struck through when the material has no file.
            strikeThrough(text1View, !data.isValid());
        }

        /**
         * Returns the format for the content type; set() fills it with the size in megabytes, e.g.
         * 3145728 bytes / 1048576 = 3.0.
         */
        private String tags(info_materials_t.Data data) {
            if (Global.compareID(data.content_type, "application/pdf")) {
                return pdffmt;
            } else if (Global.compareID(data.content_type, "video/mp4")) {
                return mp4fmt;
            } else if (Global.compareID(data.content_type, "image/jpeg")) {
                return jpegfmt;
            } else if (Global.compareID(data.content_type, "application/zip")) {
                return zhtfmt;
            } else {
                return unkfmt;
            }
        }
    }

    private static class info_materials_t {
        static class Data {
            final String infom_id;
            final String descr;
            final File blob;
            final String content_type;
            final boolean shared;

            Data(String infom_id, String title, File blob, String content_type, boolean shared) {
                this.infom_id = infom_id;
                this.descr = title;
                this.blob = blob;
                this.content_type = content_type;
                this.shared = shared;
            }

            /**
             * Validity depends only on the file being non-null.
             */
            boolean isValid() {
                return (blob != null);
            }
        }

        static class List extends ArrayList<Data> {
            @Override
            public boolean add(Data data) {
                // The check short-circuits, so an entry without a file is rejected with false and
                // never stored; a null entry throws because isValid is called on it.
                return data.isValid() && super.add(data);
            }
        }
    }

    @Override
    public int getSupportedScreens() {
        return MAIN_SCREEN_WORK | MAIN_SCREEN_ACTIVITY;
    }

}
