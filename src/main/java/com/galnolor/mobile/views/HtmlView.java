/*
 * A TextView that, at construction, renders its styled text attribute as HTML when the styled flag
 * attribute is true.
 */
package com.galnolor.mobile.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galnolor.mobile.R;

public class HtmlView extends TextView{
	public HtmlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Indexes 0 and 1 follow the order of the HtmlView styleable array.
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.HtmlView, 0, 0);
		try{
			// the flag at index 1 enables HTML rendering of the text at index 0
			if( ta.getBoolean(1, false ) ){
				String text = ta.getString( 0 );
				if( text != null ) setText( Html.fromHtml( text ) );
			}
		}catch(Exception e){
			// A failure is only printed, leaving the text as inflated; recycle still runs.
			e.printStackTrace();
		}finally{
			ta.recycle();
		}
	}
}
