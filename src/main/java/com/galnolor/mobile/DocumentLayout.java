/*
 * Base for a single-page document screen inflated from R.layout.document: the back button and
 * onBackPressed route to cancel, and the done button routes to close. Subclasses add their body
 * view and report whether the document is empty or valid. close asks for confirmation only when
 * isValidDocument holds; cancel asks only when the document is not empty. Warning views are kept
 * by key, and the warnings panel is rebuilt on every change.
 */
package com.galnolor.mobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnolor.mobile.datatypes.blob_t;
import com.galnolor.mobile.dialogs.MessageBox;

import java.util.HashMap;
import java.util.Map;

public abstract class DocumentLayout implements TermPlugin.JobLayout {
	protected final Context context;
	protected final LayoutInflater inflater;
	protected final LinearLayout baseView;
	protected final TextView backButton;
	protected final View doneButton;
	private final HashMap<String, View> attachedViews = new HashMap<String, View>();
	private final LinearLayout warningsLayout;

	public DocumentLayout(final Context context, final LayoutInflater inflater){
		this.context = context;
		this.inflater = inflater;

		baseView = (LinearLayout) inflater.inflate(R.layout.document, null);
		backButton = (TextView) baseView.findViewById(R.id.back);
		doneButton = baseView.findViewById(R.id.done);
		warningsLayout = (LinearLayout) baseView.findViewById(R.id.warningsLayout);

		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancel();
			}
		});

		doneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close();
			}
		});
	}

	public DocumentLayout(final Context context, final LayoutInflater inflater, final int titleResId){
		this(context, inflater);
		backButton.setText(titleResId);
	}

	public void onBackPressed() {
		cancel();
	}

	public View get() {
		return baseView;
	}

	public void onResume(){ 
		onResumeDocument(); 
	}

	protected void onResumeDocument(){}

	public void onPause(){ 
		onPauseDocument(); 
	}

	protected void onPauseDocument(){}

	protected void setBodyView(View view){
		baseView.addView(view);
	}

	protected void setDoneEnabled(boolean flag){
		doneButton.setEnabled(flag);
	}

	protected void setTitle(int titleResId){
		backButton.setText(titleResId);
	}

	protected void setTitle(String title){
		backButton.setText(title);
	}

	protected void close(){
		// An invalid document makes the done button do nothing, and no message is shown here.
		if( isValidDocument() ){
			MessageBox.show( context, R.string.ondone_msg0, R.string.ondone_caption, new MessageBox.CallbackImpl(){
				@Override
				public void onPositiveClick(){
					// onCloseDocument runs before onBackDocument, and the toast appears only after
					// both return.
					onCloseDocument();
					onBackDocument();
					Toast.makeText(context, R.string.ondone_msg1, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	protected abstract boolean isValidDocument();
	protected abstract void onCloseDocument();

	protected void cancel(){
		// An empty document leaves at once without a prompt.
		if( !isEmptyDocument() ){
			MessageBox.show( context, R.string.oncancel_msg, R.string.oncancel_caption, new MessageBox.CallbackImpl(){
				@Override
				public void onPositiveClick(){
					onBackDocument();
				}
			});
		}else{
			onBackDocument();
		}
	}

	protected abstract boolean isEmptyDocument();
	protected abstract void onBackDocument();

	protected void setImageToLayout( ImageView layout, blob_t image ){
		// An empty blob shows the camera placeholder; otherwise a thumbnail is requested at the
		// view's layout width.
		if( image.isEmpty() ){
			layout.setImageResource(R.drawable.camera);
		}else{
			layout.setImageBitmap(Thumbnails.get(image.get(), layout.getLayoutParams().width, 0));
		}
	}

	protected void attachWarningView(String key, View view){
		// A key already present keeps its first view, and the new one is ignored.
		if( !attachedViews.containsKey(key) ){
			attachedViews.put(key, view);
			updateWarningsLayout();
		}
	}

	protected void detachWarningView(String key){
		// Unknown keys are ignored, so no rebuild happens.
		if( attachedViews.containsKey(key) ){
			attachedViews.remove(key);
			updateWarningsLayout();
		}
	}

	private void updateWarningsLayout(){
		// Views are re-added from scratch each time; with no warnings the panel is hidden.
		if( attachedViews.isEmpty() ){
			warningsLayout.setVisibility( View.GONE );
			warningsLayout.removeAllViews();
		}else{
			warningsLayout.setVisibility( View.VISIBLE );
			warningsLayout.removeAllViews();
			// HashMap order is unspecified, so warning order can change between rebuilds. Each
			// warning is followed by a delimiter, the last one included.
			for(Map.Entry<String, View> warn: attachedViews.entrySet() ){
				warningsLayout.addView(warn.getValue());
				warningsLayout.addView( inflater.inflate(R.layout.delimiter2, warningsLayout, false) );
			}
		}
	}

}
