/*
 * Builds rows of small tag views for a product or an account and adds them to a container. The
 * static attachTo entry points clear the container, create a builder bound to a LayoutInflater,
 * and return how many views were added. For products, the builder adds an optional task marker,
 * then fixed system tags from the product's fields, then tags from signals and from the product,
 * and finally caller-given tags. Data tags get a colour layout chosen by their style name.
 */
package com.galnolor.mobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnolor.mobile.datatypes.accounts_t;
import com.galnolor.mobile.datatypes.products_t;
import com.galnolor.mobile.datatypes.signals_t;
import com.galnolor.mobile.datatypes.tags_t;

import java.util.ArrayList;
import java.util.List;

public class TagsBuilder {
    /**
     * Task marker: completed selects the completed layout, and text fills the marker's target
     * field.
     */
    public static class TargetValue{
	boolean completed;
	String text;
	public TargetValue(boolean completed, String text){
	    this.completed = completed;
	    this.text = text;
	}
    }
    
    /**
     * Caller-supplied tag with its own layout resource and literal text. These are appended after
     * all tags taken from the data.
     */
    public static class Tag{
	int layoutId;
	String text;
	public Tag(int layoutId, String text){
	    this.layoutId = layoutId;
	    this.text = text;
	}
    }
    
    private final LayoutInflater inflater;
    
    private TagsBuilder(Context context){
	inflater = LayoutInflater.from(context);
    }

    public static TagsBuilder createInstance(Context context){
        return(new TagsBuilder(context));
    }
    
    /**
     * Clears the container before adding, so repeated calls replace the tags instead of appending.
     */
    public static int attachTo(Context context, ViewGroup titleView, accounts_t.Data data){
	titleView.removeAllViews();
	return(TagsBuilder.createInstance(context).attachTo(titleView, data));
    }
    
    public static int attachTo(Context context, ViewGroup titleView, products_t.Data data, TargetValue target, List<Tag> manualTags){
	titleView.removeAllViews();
	return(TagsBuilder.createInstance(context).attachTo(titleView, data, target, manualTags));
    }
    
    /**
     * These overloads pass null for the missing task or manual tags, and each null part is
     * skipped.
     */
    public static int attachTo(Context context, ViewGroup titleView, products_t.Data data, TargetValue target){
	return(attachTo(context, titleView, data, target, null));
    }
    
    public static int attachTo(Context context, ViewGroup titleView, products_t.Data data, List<Tag> manualTags){
	return(attachTo(context, titleView, data, null, manualTags));
    }
    
    public static int attachTo(Context context, ViewGroup titleView, products_t.Data data){
	return(attachTo(context, titleView, data, null, null));
    }
    
    /**
     * Views are built in a fixed order: task, photo, matrix, sales, promo, novelty, signal tags,
     * data tags, then manual tags. They are gathered first and attached in one pass, so an
     * exception while building leaves the cleared container empty. The return value equals the
     * number of views added.
     */
    private int attachTo(ViewGroup titleView, products_t.Data data, TargetValue target, List<Tag> manualTags){
	List<View> list = new ArrayList<View>();
	
	tags_t.List tags = data.tags();
	
	int sz, icnt = 0;
	
	if( target != null ){
	    list.add(createTaskLayout(target, titleView));
	}

	if( data.image != null ){
	    list.add(createTagLayout(R.layout.tag_nil, R.string.tag_photo, titleView));
	}

	if( data.vfs.contains("#vf_matrix") ){
	    list.add(createTagLayout(R.layout.tag_sys, R.string.tag_matrix, titleView));
	}

	if( data.vfs.contains("#vf_sales") ){
	    list.add(createTagLayout(R.layout.tag_sys, R.string.tag_sales, titleView));
	}
	
	if( data.promo ){
	    list.add(createTagLayout(R.layout.tag_sys, R.string.tag_promo, titleView));
	}

	if( data.novelty ){
	    list.add(createTagLayout(R.layout.tag_sys, R.string.tag_novelty, titleView));
	}

	// Signals that map to no tag (a null result) are skipped.
	sz = (data.signals == null ? 0 : data.signals.size());
	for(int i = 0; i < sz; i++){
	    tags_t.Data tag = signals_t.tag(data.signals.get(i));
	    if( tag != null ){
		list.add(createTagLayout(tag, titleView));
	    }
	}
	
	// Null entries in the product's tags are skipped.
	sz = (tags == null ? 0 : tags.size());
	for(int i = 0; i < sz; i++){
	    tags_t.Data tag = tags.get(i);
	    if( tag != null ){
		list.add(createTagLayout(tag, titleView));
	    }
	}
	
	if( manualTags != null ){
	    for(Tag tag : manualTags){
		list.add(createTagLayout(tag.layoutId, tag.text, titleView));
	    }
	}

	sz = list.size();
	for(int i = 0; i < sz; i++){
	    titleView.addView(list.get(i)); icnt++;
	}
	
	return(icnt);
    }

    private int attachTo(ViewGroup titleView, accounts_t.Data data){
	List<View> list = new ArrayList<View>();
	
	int sz, cnt = 0;
	
	// Accounts get only their own tags. A null tag list adds nothing and returns 0.
	sz = (data.tags == null ? 0 : data.tags.size());
	for(int i = 0; i < sz; i++){
	    tags_t.Data tag = data.tags.get(i);
	    if( tag != null ){
		list.add(createTagLayout(tag, titleView));
	    }
	}
	
	sz = list.size();
	for(int i = 0; i < sz; i++){
	    titleView.addView(list.get(i)); cnt++;
	}
	
	return(cnt);
    }

    /**
     * The style is checked against red, orange, yellow and grey through Global.compareID. Any
     * other style falls back to tag_nil.
     */
    private View createTagLayout(tags_t.Data tag, ViewGroup titleView){
	if( Global.compareID(tag.style, "red") ){
	    return( createTagLayout(R.layout.tag_red, tag, titleView) );
	}else if( Global.compareID(tag.style, "orange") ){
	    return( createTagLayout(R.layout.tag_orange, tag, titleView) );
	}else if( Global.compareID(tag.style, "yellow") ){
	    return( createTagLayout(R.layout.tag_yellow, tag, titleView) );
	}else if( Global.compareID(tag.style, "grey") ){
	    return( createTagLayout(R.layout.tag_grey, tag, titleView) );
	}else{
	    return( createTagLayout(R.layout.tag_nil, tag, titleView) );
	}
    }

    private View createTagLayout(int layout_id, int text_id, ViewGroup titleView){
	// Inflating with the parent but attachToRoot false gives the view the container's layout
	// params without adding it. The layout's root must be a TextView.
	TextView child = (TextView)inflater.inflate(layout_id, titleView, false);
	child.setText(text_id);
	return(child);
    }

    private View createTagLayout(int layout_id, tags_t.Data tag, ViewGroup titleView){
	return( createTagLayout(layout_id, tag.descr, titleView) );
    }

    private View createTagLayout(int layout_id, String text, ViewGroup titleView){
	TextView child = (TextView)inflater.inflate(layout_id, titleView, false);
	child.setText(text);
	return(child);
    }
    
    private View createTaskLayout(TargetValue target, ViewGroup titleView){
	return( createTaskLayout((target.completed ? R.layout.task_completed : R.layout.task), target.text, titleView) );
    }
    
    /**
     * The layout must contain a TextView with id target, which receives the text.
     */
    private View createTaskLayout(int layout_id, String text, ViewGroup titleView){
	View ret = inflater.inflate(layout_id, titleView, false);
	((TextView)ret.findViewById(R.id.target)).setText(text);
	return(ret);
    }
}
