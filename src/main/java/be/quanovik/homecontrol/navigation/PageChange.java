/*
 * Describes one page to open: a fragment class, an optional Bundle of arguments and bit flags.
 * Every constructor goes through create, extras can be added later through putExtra, and the
 * receiver reads them back with getPage, getExtras and hasFlag.
 */
package be.quanovik.homecontrol.navigation;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class PageChange {

    /**
     * Each flag is its own bit, so flags combine with |; for example SKIP plus TOPLEVEL is 1 | 2 =
     * 3.
     */
    public static final int FLAG_SKIP_FROM_BACKSTACK = 1;
    public static final int FLAG_IS_TOPLEVEL = 1 << 1;

    private Class<? extends Fragment> mPage;
    private Bundle mExtras;
    private int mFlags;

    public PageChange(Class<? extends Fragment> page) {
        create(page, null, 0);
    }

    public PageChange(Class<? extends Fragment> page, int flags) {
        create(page, null, flags);
    }

    public PageChange(Class<? extends Fragment> page, Bundle extras) {
        create(page, extras, 0);
    }

    public PageChange(Class<? extends Fragment> page, Bundle extras, int flags) {
        create(page, extras, flags);
    }

    private void create(Class<? extends Fragment> page, Bundle extras, int flags) {
        mPage = page;
        mExtras = extras;
        mFlags = flags;
    }

    public void putExtra(String key, String value) {
        // The Bundle is made on the first putExtra, so getExtras stays null when no extras were
        // given or added.
        if (mExtras == null) {
            mExtras = new Bundle();
        }

        mExtras.putString(key, value);
    }

    public void putExtra(String key, int value) {
        if (mExtras == null) {
            mExtras = new Bundle();
        }

        mExtras.putInt(key, value);
    }

    public Class<? extends Fragment> getPage() {
        return mPage;
    }

    public Bundle getExtras() {
        return mExtras;
    }

    public boolean hasFlag(int flag) {
        // For flags 3 and hasFlag(FLAG_IS_TOPLEVEL = 2), 3 & 2 = 2 gives true; for flags 2 and
        // hasFlag(1), 2 & 1 = 0 gives false. A mask of several bits is true if any one is set, and
        // 0 is always false.
        return (flag & mFlags) != 0;
    }

    @Override
    public String toString() {
        return "PageChange{" +
                "mPage=" + mPage +
                ", mExtras=" + mExtras +
                ", mFlags=" + mFlags +
                '}';
    }
}
