/*
 * Screen for writing, changing or removing the note kept for one page. newInstance packs the page
 * id and two display strings into the arguments, and onCreate reads them back. onViewCreated loads
 * any stored note from DYApp and sets up the save and delete buttons. Both buttons change DYApp
 * storage, hide the keyboard and go back through the activity. Saving empty text deletes the note.
 * A configuration change resizes the root view after the next layout pass.
 */
package com.quatatra.dafyomi.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fennolio.amilib.utils.DisplayUtils;
import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.R;

/**
 * fragment used to enter note for shas page <br> 
 *
 * - given page and page part description for display, page id 
 *  
 * - on save - make sure note is inserted or updated 
 * 
 * - on delete note - make sure it is deleted
 * 
 * - make sure to delete note if note is saved with empty text 
 */
public class ShasNoteFragment extends Fragment {
    
    /**
     * Argument keys carry the class name as a prefix so they cannot clash with other keys in the
     * same bundle.
     */
    private static final String ARG_PAGE_ID = "ShasNoteFragment.ARG_PAGE_ID";
    private static final String ARG_PAGE_TEXT = "ShasNoteFragment.ARG_PAGE_TEXT";
    private static final String ARG_PAGE_PART_TEXT = "ShasNoteFragment.ARG_PAGE_PART_TEXT";
    
    private String page;
    private String pagePart;
    /**
     * The value is -1 when no id was passed; save and delete then skip all storage calls but still
     * close the screen.
     */
    private int pageId;
    
    private EditText noteET;
    
    //no-arg ctor 
    public ShasNoteFragment() {}
    
    /**
     * creator factory method 
     */
    public static ShasNoteFragment newInstance(final int pageId, final String page, final String pagePart) {
        // Values go through the arguments bundle rather than fields because Android rebuilds
        // fragments with the no-arg constructor and restores only the bundle.
        ShasNoteFragment fragment = new ShasNoteFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE_ID, pageId);
        args.putString(ARG_PAGE_TEXT, page);
        args.putString(ARG_PAGE_PART_TEXT, pagePart);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The bundle is read with no null check, so the fragment must be built through
        // newInstance. A missing key gives -1 for the id and empty strings for the texts.
        pageId = getArguments().getInt(ARG_PAGE_ID, -1);
        page = getArguments().getString(ARG_PAGE_TEXT, "");
        pagePart = getArguments().getString(ARG_PAGE_PART_TEXT, "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.shas_note_frag, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        noteET = (EditText)view.findViewById(R.id.shas_note_frag_input);
        
        //set note value if note exists 
        String note = DYApp.getShasNote(pageId);
        // A null result means no note is stored for this page, so the field keeps the layout's own
        // initial content.
        if (note != null){
            //set note for display 
            noteET.setText(note);
        }

        ((TextView)view.findViewById(R.id.shas_note_frag_title))
            .setText(String.format(
                "%s %s %s", 
                getString(R.string.shas_note_title), page, pagePart));
        
        // Both lambdas ignore the clicked view and just run the matching action.
        view.findViewById(R.id.shas_note_frag_save_btn).setOnClickListener(view1 -> onSaveNote());
        view.findViewById(R.id.shas_note_frag_delete_btn).setOnClickListener(view12 -> onDeleteNote());
    }
    
    /**
     * Reads the field as typed, with no trimming. Whitespace-only text such as "  " has length 2
     * and is stored, while "" deletes any existing note.
     */
    private void onSaveNote(){
        String s = noteET.getText().toString();
        
        if (pageId != -1){
            if (s.length() > 0) {
                //add/update current text note 
                DYApp.setShasNote(pageId, s);
            } else {
                //delete existing note 
                DYApp.deleteShasNote(pageId);
            }
        }

        // getActivity returns null once the fragment is detached; the storage change has already
        // happened by then, but the keyboard and back steps are skipped.
        Activity a = getActivity();
        if (a != null){
            //hide keyboard
            if (a.getCurrentFocus() != null) {
                InputMethodManager imm = (InputMethodManager)a.getSystemService(Context.INPUT_METHOD_SERVICE);
                // The focused view's window token tells the input manager which window's keyboard
                // to hide.
                imm.hideSoftInputFromWindow(a.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            
            //just pop up to page 
            a.onBackPressed();
        }
    }

    /**
     * Ignores the text field entirely and removes whatever note is stored for the page, then
     * closes the screen the same way saving does.
     */
    private void onDeleteNote(){
        //delete existing note 
        if (pageId != -1){
            DYApp.deleteShasNote(pageId);
        }
        
        Activity a = getActivity();
        if (a != null){
            //hide keyboard
            if (a.getCurrentFocus() != null) {
                InputMethodManager imm = (InputMethodManager)a.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(a.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

            //just pop up to page
            a.onBackPressed();
        }
    }

    /**
     * Runs only when the hosting activity handles configuration changes itself instead of being
     * recreated, so the root view survives and must be resized here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        final View rootView = this.getView();
        final boolean isProtrait = (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
        
        if (rootView != null) {
            //for sizing 
            ViewTreeObserver viewTreeObserver = rootView.getViewTreeObserver();
            // The new layout params are applied only after the next layout pass, once the view
            // reflects the new orientation.
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (isProtrait) {
                        // The cast assumes the fragment's parent container is a FrameLayout; any
                        // other parent would throw a ClassCastException here.
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)rootView.getLayoutParams();
                        params.height = DisplayUtils.dpToPx(200);
                        rootView.setLayoutParams(params);
                    } else {
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)rootView.getLayoutParams();
                        params.height = DisplayUtils.dpToPx(120);
                        rootView.setLayoutParams(params);
                    }
                    // Removing the listener makes it run once per configuration change; otherwise
                    // each setLayoutParams would trigger another layout and call it again.
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
    }
}
