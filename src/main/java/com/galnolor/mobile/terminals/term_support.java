/*
 * Fills two text views from the first qualifying data row of the "support" plain-text source,
 * re-read on each resume and refresh.
 */
package com.galnolor.mobile.terminals;

import android.view.View;
import android.widget.TextView;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.LabelTextView;
import com.galnolor.mobile.PlainText;
import com.galnolor.mobile.R;
import com.galnolor.mobile.TermPlugin;

public class term_support extends TermPlugin{
    private static final String EMAIL = "support@helpdesk.example";

    private TextView text1 = null, text2 = null;

    protected View onCreate(){
	View v = inflateBaseView(R.layout.term_support);
	text1 = (TextView) v.findViewById(R.id.text1);
	text2 = (TextView) v.findViewById(R.id.text2);
	return v;    
    }

    protected void onResume(){ invalidateView(); }

    protected void onRefresh(){ invalidateView(); }

    private void invalidateView(){
	final StringBuffer txt1 = new StringBuffer();
	final StringBuffer txt2 = new StringBuffer();
	(new PlainText(baseContext(), "support"){
	    protected boolean onParseLine(int i, String[] chunks, int len){
		if( i > 0 && len >= 3 ){
		    if( !Global.isEmptyString( chunks[1] ) )
			txt2.append( chunks[1] );
		    if( !Global.isEmptyString( chunks[2] ) )
			txt1.append( chunks[2] );
		    return false;
		}
		return true;
	    }
	}).load();
	// The built-in contact constant is shown only when both fields came back empty; with only
	// field 1 present, text1 stays blank.
	LabelTextView.set(text1, 
	    (txt1.length() == 0 && txt2.length() == 0 ? EMAIL : txt1.toString())
	);
	LabelTextView.set(text2, txt2.toString());
    }

    public int getSupportedScreens(){ return MAIN_SCREEN_ANY | MAIN_SCREEN_DETAILES; }

}
