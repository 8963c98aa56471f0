package com.galnolor.mobile.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.galnolor.mobile.R;

/**
 * EditText that lays the typed digits into the mask attribute: each '#' takes one digit, and
 * other characters are copied as they are. The listener receives only the digits, so "(555) 123"
 * reports "555123", and callers check that length against the locale limits.
 */
public class MaskedEditText extends EditText{
	public interface OnMaskedTextChangedListener {
		void onChanged(String value);
	}

	private final String mask;
	private OnMaskedTextChangedListener listener;

	public MaskedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MaskedEditText, 0, 0);
		try{
			mask = ta.getString(R.styleable.MaskedEditText_mask);
		}finally{
			ta.recycle();
		}

		addTextChangedListener(new TextWatcher(){
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			public void onTextChanged(CharSequence s, int start, int before, int count){}
			public void afterTextChanged(Editable s){
				String digits = s.toString().replaceAll("\\D", "");
				if( mask != null ){
					// Stops right after the last digit, so no trailing literal is left for
					// backspace to stumble on. Digits beyond the mask are dropped.
					StringBuilder text = new StringBuilder();
					int d = 0;
					for( int i = 0; i < mask.length() && d < digits.length(); i++ ){
						char c = mask.charAt(i);
						text.append( c == '#' ? digits.charAt(d++) : c );
					}
					digits = digits.substring(0, d);
					if( !text.toString().contentEquals(s) ){
						// The replace runs this watcher again on the formatted text, and that
						// nested call notifies the listener.
						s.replace(0, s.length(), text);
						Selection.setSelection(s, s.length());
						return;
					}
				}
				if( listener != null ) listener.onChanged(digits);
			}
		});
	}

	public void setMaskedTextChangedListener(OnMaskedTextChangedListener listener){
		this.listener = listener;
	}
}
