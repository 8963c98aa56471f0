package com.galnolor.mobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnolor.mobile.datatypes.blob_t;
import com.galnolor.mobile.dialogs.MessageBox;

import java.util.Map;
import java.util.TreeMap;

/**
 * Base for a list-based document screen inflated from R.layout.document_list, with the same back,
 * done, close and cancel flow as DocumentLayout. Its ListView uses an adapter that forwards count,
 * items, views and clicks to abstract doc* methods the subclass implements, and refreshDocument
 * redraws the list after the data changes. Two keyed panels hold warning and facility views;
 * TreeMap storage keeps both sorted by key, and each panel is rebuilt whenever a key is added or
 * removed.
 */
public abstract class DocumentLayout_L implements TermPlugin.JobLayout {
	protected final Context context;
	protected final LayoutInflater inflater;
	protected final View baseView;
	private final TextView backButton;
	private final View doneButton;
	private final ListView listView;
	/**
	 * TreeMap keeps warning views sorted by key, so the order in the panel is stable.
	 */
	private final Map<String, View> warningsArray = new TreeMap<String, View>();
	private final Map<String, View> facilitiesArray = new TreeMap<String, View>();
	private final LinearLayout warningsLayout;
	private final LinearLayout facilitiesLayout;
	private final BaseAdapter adapter;

	public DocumentLayout_L(final Context context, final LayoutInflater inflater){
		this.context = context;
		this.inflater = inflater;

		baseView = inflater.inflate(R.layout.document_list, null);
		backButton = (TextView) baseView.findViewById(R.id.back);
		doneButton = baseView.findViewById(R.id.done);
		listView = (ListView) baseView.findViewById(R.id.listView);
		warningsLayout = (LinearLayout) baseView.findViewById(R.id.warningsLayout);
		facilitiesLayout = (LinearLayout) baseView.findViewById(R.id.facilitiesLayout);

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

		// The empty footer view is added before setAdapter, because older Android releases accept
		// footers only when they are added before the adapter is set.
		listView.addFooterView(new View(context));

		adapter = new BaseAdapter() { 
			// The row count comes straight from docRows, so the subclass must call refreshDocument
			// after it changes.
			public int getCount(){ 
				return docRows();
			} 
			public Object getItem(int position){ 
				return docItem(position);
			} 
			// Ids are just positions, so they are not stable across data changes.
			public long getItemId(int position){
				return position; 
			}
			public View getView(int position, View convertView, ViewGroup parent) {
				return docView(position, convertView, parent);
			}
		};

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Synchronized on the listener object, so overlapping calls to docItemClick through
			// this listener are serialized.
			public synchronized void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				docItemClick(parent, view, position, id);
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// The returned flag tells the ListView whether the long click was consumed.
				return docItemLongClick(parent, view, position, id);
			}
		});

	}

	public DocumentLayout_L(final Context context, final LayoutInflater inflater, final int titleResId){
		this(context,inflater);
		setTitle(titleResId);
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
		// Done does nothing for an invalid document. A valid one needs confirmation, then
		// onCloseDocument runs before onBackDocument and the toast.
		if( isValidDocument() ){
			MessageBox.show( context, R.string.ondone_msg0, R.string.ondone_caption, new MessageBox.CallbackImpl(){
				@Override
				public void onPositiveClick(){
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
		// A non-empty document asks before calling onBackDocument; an empty one goes back at once.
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

	protected abstract int docRows();
	protected abstract Object docItem( int position );
	protected abstract View docView( int position, View view, ViewGroup parent );
	protected abstract void docItemClick( AdapterView<?> parent, View view, int position, long id );
	protected abstract boolean docItemLongClick( AdapterView<?> parent, View view, int position, long id );

	protected void setImageToLayout( ImageView layout, blob_t image ){
		// An empty blob shows the camera placeholder; otherwise a thumbnail is fetched at the
		// view's layout width.
		if( image.isEmpty() ){
			layout.setImageResource(R.drawable.camera);
		}else{
			layout.setImageBitmap(Thumbnails.get(image.get(), layout.getLayoutParams().width, 0));
		}
	}

	protected void refreshDocument(){
		// Makes the ListView query docRows and docView again.
		adapter.notifyDataSetChanged();
	}

	protected void attachWarningView(String key, View view){
		// A duplicate key keeps its first view and triggers no rebuild.
		if( !warningsArray.containsKey(key) ){
			warningsArray.put(key, view);
			updateWarningsLayout();
		}
	}

	protected void detachWarningView(String key){
		if( warningsArray.containsKey(key) ){
			warningsArray.remove(key);
			updateWarningsLayout();
		}
	}

	protected boolean containsWarningView(String key){
		return warningsArray.containsKey(key);
	}

	private void updateWarningsLayout(){
		// The panel is cleared and filled again from the sorted map; with no entries it is hidden.
		if( warningsArray.isEmpty() ){
			warningsLayout.setVisibility( View.GONE );
			warningsLayout.removeAllViews();
		}else{
			warningsLayout.setVisibility( View.VISIBLE );
			warningsLayout.removeAllViews();
			// Each warning is followed by a delimiter, the last one included: keys a and b yield
			// a, delimiter, b, delimiter.
			for(Map.Entry<String, View> warn: warningsArray.entrySet() ){
				warningsLayout.addView(warn.getValue());
				warningsLayout.addView( inflater.inflate(R.layout.delimiter2, warningsLayout, false) );
			}
		}
	}

	protected void attachFacilityView(String key, View view){
		// Same first-wins rule as warnings: a repeated key is ignored.
		if( !facilitiesArray.containsKey(key) ){
			facilitiesArray.put(key, view);
			updateFacilitiesLayout();
		}
	}

	protected void detachFacilityView(String key){
		if( facilitiesArray.containsKey(key) ){
			facilitiesArray.remove(key);
			updateFacilitiesLayout();
		}
	}

	protected boolean containsFacilityView(String key){
		return facilitiesArray.containsKey(key);
	}

	private void updateFacilitiesLayout(){
		if( facilitiesArray.isEmpty() ){
			facilitiesLayout.setVisibility( View.GONE );
			facilitiesLayout.removeAllViews();
		}else{
			facilitiesLayout.setVisibility( View.VISIBLE );
			facilitiesLayout.removeAllViews();
			// i records whether a view has already been added, so delimiters go only between
			// facilities: keys a, b and c yield a, delimiter, b, delimiter, c.
			int i = 0;
			for(Map.Entry<String, View> warn: facilitiesArray.entrySet() ){
				if( i != 0 ){
					facilitiesLayout.addView( inflater.inflate(R.layout.delimiter2, facilitiesLayout, false) );
				}
				facilitiesLayout.addView(warn.getValue());
				i = 1;
			}
		}
	}

}
