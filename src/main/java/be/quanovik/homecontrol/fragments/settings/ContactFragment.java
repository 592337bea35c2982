/*
 * Displays contact details as a single block of text whose content comes from ContactInfoUtils for
 * the hosting activity. The screen title is reset to the contact string each time the fragment
 * resumes.
 */
package be.quanovik.homecontrol.fragments.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.fragments.NavigationFragment;
import be.quanovik.homecontrol.utils.ContactInfoUtils;

public class ContactFragment extends NavigationFragment {

    protected TextView textViewContactInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_contact, container, false);
        // The view is looked up directly rather than through a binding class, so the id must exist
        // in the fragment_contact layout, otherwise the setText call fails.
        textViewContactInfo = (TextView) v.findViewById(R.id.textView_contactInfo);
        textViewContactInfo.setText(ContactInfoUtils.generateContactInfo(getActivity()));
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set on resume rather than at creation, so it is restored when the user
        // returns to this screen.
        setActionBarTitle(R.string.contact);
    }
}
