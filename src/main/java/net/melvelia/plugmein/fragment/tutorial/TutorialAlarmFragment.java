/*
 * Shows one fixed tutorial page by inflating its layout and reads nothing from arguments or saved
 * state. When attached, it casts the host activity to the nested listener interface. A host
 * without that interface makes it fail at once with a ClassCastException naming the activity. The
 * stored host reference is dropped again on detach.
 */
package net.melvelia.plugmein.fragment.tutorial;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.melvelia.plugmein.R;

/**
 * Tutorial page 4: the alarm that comes when the screen goes off.
 */
public class TutorialAlarmFragment extends Fragment {

    private OnFragmentInteractionListener mListener;

    public static TutorialAlarmFragment newInstance() {
        TutorialAlarmFragment fragment = new TutorialAlarmFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Kept public and empty because the framework re-creates fragments by reflection after a
     * configuration change or a process restore.
     */
    public TutorialAlarmFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tutorial_alarm, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}
