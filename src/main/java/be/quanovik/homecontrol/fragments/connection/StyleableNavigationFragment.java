/*
 * Base for navigation pages that draw in one of two styles, splash or settings, chosen by an int
 * passed in the page's event extras. The type is read in onCreate, given to the subclass's
 * applyStyleChanges before the parent's onViewCreated, and forwarded to pages opened through
 * openFragmentInSameStyle.
 */
package be.quanovik.homecontrol.fragments.connection;

import android.os.Bundle;
import android.view.View;

import be.quanovik.homecontrol.activities.NavigationActivity;
import be.quanovik.homecontrol.fragments.NavigationFragment;
import be.quanovik.homecontrol.navigation.PageChange;

public abstract class StyleableNavigationFragment extends NavigationFragment{

    public static final int TYPE_SPLASH_SCREEN = 0;
    public static final int TYPE_SETTINGS_SCREEN = 1;
    public static final String KEY_TYPE = "StyleableNavigationFragment.TYPE";
    /**
     * Stays TYPE_SPLASH_SCREEN when there are no extras or no KEY_TYPE entry in them.
     */
    protected int mCurrentType = TYPE_SPLASH_SCREEN;

    public StyleableNavigationFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getEventExtras() != null){
            mCurrentType = getEventExtras().getInt(KEY_TYPE, TYPE_SPLASH_SCREEN);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs before super.onViewCreated, so the subclass styles its views ahead of the parent's
        // view setup.
        applyStyleChanges(mCurrentType);
        super.onViewCreated(view, savedInstanceState);
    }

    protected void openFragmentInSameStyle(Class fragment){
        PageChange pageChange = new PageChange(fragment);
        // Passes the current type under KEY_TYPE, so a StyleableNavigationFragment opened this way
        // can pick up the same style in its onCreate.
        pageChange.putExtra(KEY_TYPE, mCurrentType);
        getNavigationActivity().openPage(pageChange);
    }

    protected void showHome(){
        // Does nothing if the hosting activity is not a NavigationActivity.
        if(getAbstractActivity() instanceof NavigationActivity){
            ((NavigationActivity) getAbstractActivity())
                    .showHome();
        }
    }

    protected abstract void applyStyleChanges(int type);

    public int getCurrentType() {
        return mCurrentType;
    }

}
