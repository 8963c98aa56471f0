/*
 * Shows a POS-materials tile; on tap it loads the materials for the account's channel through
 * pos_materials_t.Load and opens a list, or shows a toast when the result is null or empty. Any
 * filtering or file lookup happens inside pos_materials_t. Rep and Row only draw the entries, open
 * PDF or JPEG files on tap and offer sharing for entries that have a file and are marked shared.
 * Row tolerates entries without a file by showing a size of 0 and striking through their
 * description.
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
import com.galnolor.mobile.Props;
import com.galnolor.mobile.R;
import com.galnolor.mobile.ReportLayout_L;
import com.galnolor.mobile.TermPlugin;
import com.galnolor.mobile.datatypes.pos_materials_t;
import com.galnolor.mobile.datatypes.user_report_t;
import com.galnolor.mobile.listeners.OnAtomicClickListener;

import java.util.Date;

public class term_pos_materials extends TermPlugin {
    private static final String CODE = "pos_materials";

    @Override
    protected View onCreate() {
        View view = inflateBaseView(R.layout.plugin_text1);
        LabelTextView.set(view, R.id.text1, R.string.pos_materials);
        view.setOnClickListener( new OnAtomicClickListener() {
            @Override
            public void onSafeClick(View v) {
                final Context context = baseContext();
                // The channel id is null when term params lack it, and is passed to Load as is.
                final pos_materials_t.List dataList = pos_materials_t.Load(context, Props.get(termParams(), "account.channel.id", null));
                // A null and an empty result are both treated as nothing to show.
                if( dataList != null && !dataList.isEmpty() ) {
                    switchToMainLayout( new Rep(dataList) );
                } else {
                    Toast.makeText(context, R.string.pos_materials_empty, Toast.LENGTH_LONG).show();
                }
            }
        });
        return view;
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
         * The share area is hidden when no listener is given, and rows of entries without a file
         * are struck through.
         */
        void set(pos_materials_t.Data o, int resource, OnAtomicClickListener listener) {
            text1View.setText( Html.fromHtml(o.descr) );
            // An entry without a file shows a size of 0; otherwise bytes become megabytes, so
            // 1,048,576 bytes gives 1.0.
            text2View.setText( Html.fromHtml(String.format(tags(o), o.blob == null ? 0 : o.blob.length()/(1024.0d*1024.0d))) );
            shareView.setOnClickListener(listener);
            extraView.setVisibility( listener == null ? View.GONE : View.VISIBLE );
            baseView.setBackgroundResource(resource);
            strikeThrough(text1View, !o.isValid());
        }
        
        /**
         * Picks the detail format from the MIME type; any type other than PDF or JPEG uses the
         * unknown format.
         */
        private String tags(pos_materials_t.Data o) {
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
        private final pos_materials_t.List dataList;
        
        Rep(pos_materials_t.List dataList) {
            super( baseContext(), layoutInflater(), R.string.pos_materials, dataList.size() );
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
            final pos_materials_t.Data o = dataList.get(position);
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

            // A share listener exists only for entries with a file and the share flag; null hides
            // the share area.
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
            final pos_materials_t.Data o = dataList.get(position);
            // Entries without a file ignore taps, and unknown content types only show a toast.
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
}
