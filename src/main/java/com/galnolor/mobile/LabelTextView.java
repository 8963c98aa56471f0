/*
 * Puts HTML-parsed text into a TextView and can hide the view, or its parent, when the value is
 * empty. Each String overload ends in the four-argument TextView method, while the resource-id
 * overload sets a string resource directly.
 */
package com.galnolor.mobile;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

public class LabelTextView {

    public LabelTextView() {}

    /**
     * Visibility changes only when hide_if_null is true, so with it false a view hidden earlier
     * stays hidden even when a value arrives.
     */
    public static void set(TextView view, String value, boolean hide_if_null, boolean viewParent) {
        boolean isEmpty = Global.isEmptyString(value);

        if( hide_if_null ){
            if( viewParent == true ){
                ((View)view.getParent()).setVisibility(( isEmpty == true ) ? View.GONE : View.VISIBLE);                
            }else{
                view.setVisibility(( isEmpty == true ) ? View.GONE : View.VISIBLE);
            }
        }
        
        // An empty value clears the text with null, while any other value goes through
        // Html.fromHtml, so markup in value is rendered.
        view.setText( ( isEmpty == true ) ? null : Html.fromHtml(value));
    }

    public static void set(TextView view, String value, boolean hide_if_null){
        set(view, value, hide_if_null, false);
    }

    public static void set(TextView view, String value){
        set(view, value, false, false);
    }


    public static void set(View root, int id, String value, boolean hide_if_null, boolean viewParent){
        set( (TextView)root.findViewById(id), value, hide_if_null, viewParent );
    }

    public static void set(View root, int id, String value, boolean hide_if_null){
        set( root, id, value, hide_if_null, false);
    }

    public static void set(View root, int id, String value){
        set( root, id, value, false);
    }

    public static void set(View root, int id, int resid){
        ((TextView)root.findViewById(id)).setText(resid);
    }

}
