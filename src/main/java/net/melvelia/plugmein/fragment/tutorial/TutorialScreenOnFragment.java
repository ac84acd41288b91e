/*
 * Displays the screen-on tutorial page from its layout with no further logic. Attaching requires
 * the host activity to implement the nested listener interface, otherwise a ClassCastException
 * naming the activity is thrown. Detaching clears the stored host.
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
 * Tutorial page 3: the screen-on minutes before the alarm is armed.
 */
public class TutorialScreenOnFragment extends Fragment {

    private OnFragmentInteractionListener mListener;

    public static TutorialScreenOnFragment newInstance() {
        TutorialScreenOnFragment fragment = new TutorialScreenOnFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    public TutorialScreenOnFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tutorial_screen_on, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast runs before any view exists, so a wrong host fails as soon as the page is
            // attached, not on first use.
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
