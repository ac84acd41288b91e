/*
 * Shows the last tutorial page and wires its done button to MainActivity.loadSettingsFragment.
 * Like the other pages, onAttach requires the host to implement the nested listener interface,
 * throwing a ClassCastException that names the activity otherwise. onDetach clears the stored
 * host.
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
import net.melvelia.plugmein.activity.MainActivity;

/**
 * Last tutorial page; its button ends the tutorial and opens the settings.
 */
public class TutorialDoneFragment extends Fragment {

    private OnFragmentInteractionListener mListener;

    public static TutorialDoneFragment newInstance() {
        TutorialDoneFragment fragment = new TutorialDoneFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * The empty public constructor lets the framework re-create this page by reflection.
     */
    public TutorialDoneFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial_done, container, false);
        // The listener casts getActivity() to MainActivity on every click, so this page only works
        // inside MainActivity. Another host passes onAttach if it implements the interface, but
        // fails here with a ClassCastException.
        view.findViewById(R.id.doneButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).loadSettingsFragment();
            }
        });
        return view;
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
