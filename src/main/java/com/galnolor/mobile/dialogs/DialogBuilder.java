/*
 * Builds AlertDialogs whose title is a custom view inflated from R.layout.dialog_title. Both
 * setTitle overloads write into that view's text1 instead of the standard title, and return this
 * DialogBuilder so chained calls keep the subclass type.
 */
package com.galnolor.mobile.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnolor.mobile.R;

public class DialogBuilder extends AlertDialog.Builder{
    private final LinearLayout titleView;
    private final TextView titleText;

    public DialogBuilder(Context context){
        super(context);
        titleView = (LinearLayout)View.inflate(context, R.layout.dialog_title, null);
        titleText = (TextView)titleView.findViewById(R.id.text1);
        // Installed in the constructor, so every dialog this builder creates carries the inflated
        // title, even when setTitle is never called.
        setCustomTitle(titleView);
    }

    @Override
    public DialogBuilder setTitle(int resId){
        titleText.setText(resId);
        return this;
    }

    @Override
    public DialogBuilder setTitle(CharSequence text){
        titleText.setText(text);
        return this;
    }

}
