/*
 * Summarises today's strict activities from the user_activities journal: the earliest start time,
 * the span from that start to the latest end, and the summed duration of the activities.
 * invalidateView re-reads the journal on both resume and refresh, and hides the plugin when there
 * is no matching entry.
 */
package com.galnolor.mobile.terminals;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.JournalManager;
import com.galnolor.mobile.LabelTextView;
import com.galnolor.mobile.PlainText;
import com.galnolor.mobile.R;
import com.galnolor.mobile.TermPlugin;
import com.galnolor.mobile.datatypes.activity_types_t;

import java.util.Date;

public class term_timing extends TermPlugin{
    private TextView text1 = null;
    private TextView text2 = null;
    private String fmt1 = null;
    private String fmt2 = null;

    @Override
    protected View onCreate(){
	final View view = inflateBaseView(R.layout.term_timing);
	fmt1 = getString(R.string.timing_start);
	fmt2 = getString(R.string.timing_stat);
        text1 = (TextView)view.findViewById(R.id.text1);
        text2 = (TextView)view.findViewById(R.id.text2);
	return view;
    }

    @Override
    protected void onResume(){
	invalidateView();
    }

    @Override
    protected void onRefresh(){
	invalidateView();
    }

    /**
     * Builds the three strings in one parse pass; a null result clears both labels and hides the
     * view.
     */
    private void invalidateView(){
	final Context context = baseContext();
	final String today = Global.fmtDate(new Date());
	final activity_types_t.List types = activity_types_t.Load(context);
	final String[] strs = new PlainText(context, JournalManager.journalName("user_activities"), "/profile/logs"){
		private String b = null;
		private String e = null;
		int duration = 0;

		@Override
    		protected boolean onParseLine(int lineno, String[] args, int indexOfArgs){
		    if( lineno>0 && indexOfArgs>=4 ){
			// Both the start and the end must fall on today, so an activity crossing midnight is
			// left out.
			if( Global.equalsDate(today, args[0]) && Global.equalsDate(today, args[1]) ){
	        	    activity_types_t.Data type = types==null ? null : types.find(args[3]);
			    if( type!=null && type.strict ){
				// Earliest start and latest end are picked by string comparison, so this relies on
				// the stored datetime format sorting in time order.
				if( b==null || b.compareTo(args[0])>0 ){
				    b = args[0];
				}
				if( e==null || e.compareTo(args[1])<0 ){
				    e = args[1];
				}
				duration+=Global.duration(args[0], args[1]);
			    }
			}
		    }
        	    return true;
	        }

		String[] get(){
		    if( load()>=0 && b!=null && e!=null ){
			final Date begin = Global.strtodatetime(b);
			final int total = Global.duration(begin, Global.strtodatetime(e));
			// durations are shown as [-]hh:mm
			final int totalMin = Math.abs(total)/60;
			final int workMin = Math.abs(duration)/60;
			return new String[]{ Global.fmtTime(begin),
			    String.format("%3$s%1$02d:%2$02d", totalMin/60, totalMin%60, total<0 ? "-" : ""),
			    String.format("%3$s%1$02d:%2$02d", workMin/60, workMin%60, duration<0 ? "-" : "") };
		    }
		    return null;
		}
	    }.get();

	LabelTextView.set(text1, strs==null ? null : String.format(fmt1, strs[0]));
	LabelTextView.set(text2, strs==null ? null : String.format(fmt2, strs[1], strs[2]));
	selfVisibility(strs==null ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getSupportedScreens(){
        return MAIN_SCREEN_ANY | MAIN_SCREEN_DETAILES;
    }
}
