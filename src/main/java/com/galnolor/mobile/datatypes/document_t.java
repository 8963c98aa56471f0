/*
 * Packet manager for documents of a caller-given type, stored under /profile/docs; getInstance
 * only wraps the protected constructor.
 */
package com.galnolor.mobile.datatypes;

import android.content.Context;

import com.galnolor.mobile.PacketManager;

import java.util.Properties;

public class document_t extends PacketManager {

    protected document_t(Context context, Properties prop, String doc_type){
	super(context, prop, doc_type, "/profile/docs");
    }

    public static document_t getInstance(Context context, Properties prop, String doc_type){
	return new document_t(context, prop, doc_type);
    }

}
