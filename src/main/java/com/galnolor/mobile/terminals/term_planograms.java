/*
 * Shows a planograms tile; tapping it reads the planograms table, keeps entries that match the
 * account's retail chain and channel, and opens a list of them, or shows a toast when none are
 * left. Each entry's file comes from Global.getBlobFile, and planograms_t.List refuses entries
 * whose file is null. Rep draws the entries through Row, opens PDF and JPEG files on tap and
 * offers a share button only for entries flagged as shared.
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

public class term_planograms extends TermPlugin {
    private static final String CODE = "planograms";

    @Override
    protected View onCreate() {
        View view = inflateBaseView(R.layout.plugin_text1);
        LabelTextView.set(view, R.id.text1, R.string.planograms);
        view.setOnClickListener( new OnAtomicClickListener() {
            @Override
            public void onSafeClick(View v) {
                execute();
            }
        });
        return view;
    }
    
    /**
     * Parses the table directly in the click handler and builds the list before switching layouts.
     */
    private void execute() {
        final Context context = baseContext();
        // A null chain or channel id turns off that filter, so every row passes it.
        final String rc_id = Props.get(termParams(), "account.retail_chain.id", null);
        final String chan_id = Props.get(termParams(), "account.channel.id", null);
        final planograms_t.List dataList = new planograms_t.List();
        
        new PlainText(context, CODE) {
            @Override
            protected boolean onParseLine(int pos, String[] args, int length) {
                // Skips position 0 and requires 7 columns so args[6] exists.
                if( pos > 0 && length >= 7 ) {
                    // A row passes the chain test when the account has no chain, the row's chain
                    // is empty, or they match. The channel column holds a set parsed by uids_t and
                    // passes when empty or containing the account's channel. Example: account
                    // chain A with row chain empty is kept; row chain B is dropped.
                    if(    (rc_id == null || Global.isEmptyString(args[2]) || Global.compareID(rc_id, args[2])) 
                        && (chan_id == null || Global.isEmptyString(args[3]) || uids_t.createInstance().set(args[3]).contains(chan_id)) 
                    ) {
                        // Column 1 is the description, column 4 the blob id, column 5 the content
                        // type and column 6 the share flag. A null file makes this add a no-op.
                        dataList.add( 
                            new planograms_t.Data(
                                args[1]
                                , Global.getBlobFile(context, args[4])
                                , args[5]
                                , Global.strtob(args[6])
                            )
                        );
                    }
                }
                return true;
            }
        }.load();
        
        if( dataList.isEmpty() ) {
            Toast.makeText(context, R.string.planograms_empty, Toast.LENGTH_LONG).show();
        } else {
            switchToMainLayout( new Rep(dataList) );
        }
    }
    
    @Override
    public int getSupportedScreens() { return MAIN_SCREEN_WORK | MAIN_SCREEN_ACTIVITY; }
    
    private static class Row {
        private final View baseView;
        private final String unkfmt, pdffmt, jpegfmt;
        private final TextView text1View, text2View;
        private final View extraView;
        private final View shareView;

        Row(Context context, View view) {
            this.baseView = view;
            this.unkfmt = context.getResources().getString(R.string.lo_unknown);
            this.pdffmt = context.getResources().getString(R.string.lo_pdf);
            this.jpegfmt = context.getResources().getString(R.string.lo_jpeg);
            this.text1View = (TextView)view.findViewById(R.id.text1);
            this.text2View = (TextView)view.findViewById(R.id.text2);
            this.extraView = view.findViewById(R.id.extraLayout);
            this.shareView = view.findViewById(R.id.share);
        }

        /**
         * The file size goes into the format in megabytes, so 3,145,728 bytes gives 3.0. The share
         * area is hidden when no listener is given, and the description is struck through for
         * entries without a file.
         */
        void set(planograms_t.Data o, int resource, OnAtomicClickListener listener) {
            text1View.setText( Html.fromHtml(o.descr) );
            // blob is not null here, because the list only accepts entries that have a file.
            text2View.setText( Html.fromHtml(String.format(tags(o), o.blob.length()/(1024.0d*1024.0d))) );
            shareView.setOnClickListener(listener);
            extraView.setVisibility( listener == null ? View.GONE : View.VISIBLE );
            baseView.setBackgroundResource(resource);
            strikeThrough(text1View, !o.isValid());
        }
        
        /**
         * Picks the detail format from the MIME type; any type other than PDF or JPEG uses the
         * unknown format.
         */
        private String tags(planograms_t.Data o) {
            if( Global.compareID(o.content_type, "application/pdf") ) {
                return pdffmt;
            } else if( Global.compareID(o.content_type, "image/jpeg") ) {
                return jpegfmt;
            } else {
                return unkfmt;
            }
        }
    }
    
    private class Rep extends ReportLayout_L {
        private final user_report_t user_report = user_report_t.getInstance(context, globalParams(), termParams(), CODE);
        private final planograms_t.List dataList;
        
        Rep(planograms_t.List dataList) {
            super( baseContext(), layoutInflater(), R.string.planograms, dataList.size() );
            this.dataList = dataList;
        }
        
        @Override
        public void onBackPressed() {
            user_report.compile( new Date(), myLoc().get() );
            switchToMainLayout();
        }
        
        @Override
        public int getCount() { 
            return dataList == null ? 0 : dataList.size(); 
        }

        @Override
        public Object getItem(int position) { return dataList.get(position); }

        @Override
        public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            final planograms_t.Data o = dataList.get(position);
            // Striping alternates by list index, starting with the even background.
            final int resource = position % 2 != 0 ? R.drawable.bg_trow_odd : R.drawable.bg_trow_even;
            Row row;
            
            if( view == null ) {
                view = inflater.inflate(R.layout.row_text2_share, parent, false);
                row = new Row(context, view);
                view.setTag(row);
            } else {
                row = (Row)view.getTag();
            }

            // A new share listener is built on every bind; null hides the share area, which
            // happens for entries without a file or without the share flag.
            row.set( o, resource, o.isValid() && o.shared ? new OnAtomicClickListener() {
                @Override
                public void onSafeClick(View v) {
                    shareFile(o.blob, o.content_type, o.descr);
                }
            } : null );

            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Opens the file by content type; entries without a file do nothing, and unknown types
            // only show a toast.
            final planograms_t.Data o = dataList.get(position);
            if( o.isValid() ) {
                if( Global.compareID(o.content_type, "application/pdf") ) {
                    viewPdf( o.blob );
                } else if( Global.compareID(o.content_type, "image/jpeg") ) {
                    viewImage( o.blob );
                } else {
                    Toast.makeText(context, R.string.unknown_content, Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) { return true; }

        @Override
        public boolean areAllItemsEnabled() { return true; }

        @Override
        public boolean isEnabled(int position) { return true; }
    }
    
    // internal data types
    private static class planograms_t {

        private static class List extends ArrayList<Data> {
            @Override
            public boolean add(Data item) {
                // Short-circuits: an entry without a file returns false without being stored.
                return item.isValid() && super.add(item);
            }
        }

        private static class Data {
            final File blob;
            final String content_type, descr;
            final boolean shared;

            Data(String descr, File blob, String content_type, boolean shared) {
                this.descr = descr;
                this.blob = blob;
                this.content_type = content_type;
                this.shared = shared;
            }
            
            boolean isValid() {
                return blob != null;
            }
        }
    }
    // end of data types
}
