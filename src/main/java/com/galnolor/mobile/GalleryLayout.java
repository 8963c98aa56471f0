/*
 * Shows one photo at a time from a shared photos_t.List, with a position counter, prev/next
 * navigation that wraps around, a back button and an unlink button that removes the current photo
 * after confirmation. Every start call inflates a fresh view from resID and hands it to the
 * subclass's onStartGallery, which decides where the view goes. Navigation and deletion move
 * dataList.currentPosition and then call start again. onCloseGallery and onDeletedPhoto are empty
 * hooks for subclasses. Each optional control is wired only if the layout contains its id.
 */
package com.galnolor.mobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.galnolor.mobile.datatypes.photos_t;
import com.galnolor.mobile.dialogs.MessageBox;
import com.galnolor.mobile.listeners.OnAtomicClickListener;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class GalleryLayout {
    /**
     * Passed to every click listener of every view this instance builds, so all of them share one
     * AtomicBoolean.
     */
    protected final AtomicBoolean sharedLock = new AtomicBoolean(false);
    protected final Context context;
    protected final LayoutInflater layoutInflater;
    private final int resID;
    private final photos_t.List dataList;
    private final String attachedFormat;

    protected GalleryLayout(Context context, LayoutInflater inflater, final int resID, final photos_t.List dataList) {
        this.context = context;
        this.layoutInflater = inflater;
        this.dataList = dataList;
        this.resID = resID;
        this.attachedFormat = context.getString(R.string.attached_photo_size);
    }

    /**
     * size is read once here. The handlers built for this view keep that count even after a
     * deletion changes the list, which is why every change ends in a start call that builds a new
     * view.
     */
    protected View galleryLayout(final photos_t.Data data) {
        View galleryView = layoutInflater.inflate(resID, null, false);
        View backView = galleryView.findViewById(R.id.back);
        View prevView = galleryView.findViewById(R.id.prev);
        View nextView = galleryView.findViewById(R.id.next);
        View unlinkView = galleryView.findViewById(R.id.unlink);
        final TextView counterView = (TextView) galleryView.findViewById(R.id.counter);
        final TextView photoParams = (TextView) galleryView.findViewById(R.id.photoParams);
        final int size = dataList.size();

        // Shows the position one-based, e.g. currentPosition 0 in a list of 3 reads "1 / 3".
        if( counterView != null )
            LabelTextView.set(counterView, String.format("%1$d / %2$d", dataList.currentPosition+1, size));

        if( photoParams != null )
            LabelTextView.set(photoParams, String.format(attachedFormat, Global.toMiB(data.bytes.length)));

        if( prevView != null ) {
            // With zero or one photo there is nothing to step to, so both arrows are hidden.
            prevView.setVisibility( size <= 1 ? View.GONE : View.VISIBLE );
            prevView.setOnClickListener( new OnAtomicClickListener(sharedLock) {
                @Override
                public void onSafeClick(View v) {
                    // Wraps backwards: from the first of 4 photos, position 0 becomes 3.
                    if( dataList.currentPosition == 0 )
                        dataList.currentPosition = size - 1;
                    else
                        dataList.currentPosition--;
                    start( dataList.selected() );
                }
            });
        }

        if( nextView != null ) {
            nextView.setVisibility( size <= 1 ? View.GONE : View.VISIBLE );
            nextView.setOnClickListener( new OnAtomicClickListener(sharedLock) {
                @Override
                public void onSafeClick(View v) {
                    // Wraps forwards: from position 3 of 4 the increment gives 4, which resets to
                    // 0.
                    if( ++dataList.currentPosition >= size )
                        dataList.currentPosition = 0;
                    start( dataList.selected() );
                }
            });
        }

        if( backView != null ){
            backView.setOnClickListener( new OnAtomicClickListener(sharedLock) {
                @Override
                public void onSafeClick(View v) {
                    onCloseGallery();
                }
            });
        }

        if( unlinkView != null ){
            unlinkView.setOnClickListener( new OnAtomicClickListener(sharedLock) {
                @Override
                public void onSafeClick(View v) {
                    MessageBox.show(context, R.string.attached_photo_delete1, R.string.attached_photo_delete0, new MessageBox.CallbackImpl(){
                        @Override
                        public void onPositiveClick(){
                            // Only rows that are not new are flagged saveNeeded and reported to
                            // onDeletedPhoto; a new row is just dropped from the list.
                            photos_t.Data drop = dataList.remove(dataList.currentPosition);
                            if( drop != null && !drop.newRow() ) {
                                drop.saveNeeded(true);
                                onDeletedPhoto(drop);
                            }
                            if( dataList.isEmpty() ) {
                                dataList.currentPosition = 0;
                                onCloseGallery();
                            }else if( 2 == size ) {
                                dataList.currentPosition = 0;
                                start();
                            }else if( dataList.currentPosition >= dataList.size() ) {
                                dataList.currentPosition = dataList.size() - 1;
                                start();
                            }else{
                                start();
                            }
                        }
                    });
                }
            });
        }

        return galleryView;
    }

    protected void start(final photos_t.Data data){
        this.onStartGallery( galleryLayout(data), data );
    }

    public void start() {
        // Does nothing for an empty list or for a position beyond its end, so no view is built for
        // a missing photo.
        if( !dataList.isEmpty() && dataList.size() > dataList.currentPosition ){
            start( dataList.selected() );
        }
    }

    protected void onCloseGallery(){
    }

    protected void onDeletedPhoto(photos_t.Data data){
    }

    abstract protected void onStartGallery(View galleryView, photos_t.Data data);
}
