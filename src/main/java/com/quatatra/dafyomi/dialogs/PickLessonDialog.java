/*
 * Shows a dialog listing the lessons for one masehet and passes the user's pick to a listener.
 * newInstance stores the masehet row as a Parcelable argument and keeps the listener in a field.
 * onCreateDialog builds the view, which gives the shared MagidLessonsProvider singleton a context,
 * sets its masehet id and fetches the filtered lesson copy that a FunDapter binds to the list. A
 * row click records the lesson and its position, OK hands both to the listener, and onDestroy
 * clears the provider's context.
 */
package com.quatatra.dafyomi.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.fennolio.fundapter.BindDictionary;
import com.fennolio.fundapter.FunDapter;
import com.fennolio.fundapter.extractors.StringExtractor;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.data.Lesson;
import com.quatatra.dafyomi.data.MagidLessonsProvider;
import com.quatatra.dafyomi.data.MashechtotRow;
import com.quatatra.dafyomi.listeners.MasehtotListener;

import java.util.ArrayList;

public class PickLessonDialog extends DialogFragment {
    private ListView dialog_lessonsList;

    private Button cancelBtn;
    private Button okBtn;

    protected Lesson currSelectedLesson;
    private MashechtotRow currMasecht;
    private MasehtotListener mListener;
    private int currentPos;

    public PickLessonDialog() {
    }

    public static PickLessonDialog newInstance(MashechtotRow masecht, MasehtotListener listener) {
        PickLessonDialog frag = new PickLessonDialog();
        frag.setListener(listener);
        Bundle args = new Bundle();
        args.putParcelable("masecht", masecht);
        frag.setArguments(args);
        return frag;
    }

    public void setListener(MasehtotListener lis) {
        mListener = lis;
    }

    @Override
    public void onDestroy() {
        // Clearing the shared provider's context makes its getLessons return null until some
        // caller sets a context again.
        MagidLessonsProvider.getInstance().setContext(null);
        super.onDestroy();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder build = new AlertDialog.Builder(getActivity());
        build.setView(getContentView());

        return build.create();
    }

    private View getContentView() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //setup the data source
        MagidLessonsProvider.getInstance().setContext(getContext());

        View v = inflater.inflate(R.layout.dialog_pick_lesson, null);
        // initViews must run first, because initLessonsList sets its adapter and click listener on
        // the list view that initViews finds.
        initViews(v);
        initLessonsList();

        return v;
    }

    private void initLessonsList() {
        currMasecht = (MashechtotRow) getArguments().getParcelable("masecht");

        //setup the data source
        MagidLessonsProvider.getInstance().setByMasehet(currMasecht._id);

        // The result depends on the context set in getContentView and the masehet id just set, and
        // is a copy filtered by the saved language, type and magid preferences.
        ArrayList<Lesson> lessons = MagidLessonsProvider.getInstance().getLessons();

        FunDapter<Lesson> adapter = buildMagidAdapter(lessons);
        dialog_lessonsList.setAdapter(adapter);


        dialog_lessonsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                currentPos = position;
                // The adapter was built from this same list, so the clicked position indexes the
                // lesson shown in that row.
                currSelectedLesson = lessons.get(position);
            }
        });
    }

    private FunDapter<Lesson> buildMagidAdapter(ArrayList<Lesson> lessons) {
        BindDictionary<Lesson> dict = new BindDictionary<Lesson>();
        dict.addStringField(R.id.titleText, new StringExtractor<Lesson>() {
            @Override
            public String getStringValue(Lesson item, int position) {
                return (item.magidShior);
            }
        });
        dict.addStringField(R.id.addressText, new StringExtractor<Lesson>() {
            @Override
            public String getStringValue(Lesson item, int position) {
                return (item.language);
            }
        });

        // Each row shows the magid name in titleText and the lesson language in addressText.
        FunDapter<Lesson> adapter = new FunDapter<Lesson>(getActivity(), lessons, R.layout.list_item_magid_dark, dict);

        return adapter;
    }

    private void initViews(View v) {
        dialog_lessonsList = (ListView) v.findViewById(R.id.textFrame);
        dialog_lessonsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        cancelBtn = (Button) v.findViewById(R.id.button2);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing with state loss allowed avoids an exception if the click arrives
                // after the activity has saved its state.
                dismissAllowingStateLoss();
            }
        });

        okBtn = (Button) v.findViewById(R.id.button1);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // If no row was clicked, the listener receives a null lesson and position 0.
                    mListener.lessonSelectedFromList(currSelectedLesson, currentPos);
                }
                dismissAllowingStateLoss();
            }
        });
    }
}
