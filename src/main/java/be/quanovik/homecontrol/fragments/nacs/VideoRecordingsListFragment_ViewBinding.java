/*
 * Finds the empty-state text view and the recordings list by id in the inflated layout and stores
 * them in the fragment's package-private fields. ButterKnife's findRequiredViewAsType throws when
 * a view is missing or has the wrong type. unbind clears both fields and the target, so a second
 * call throws.
 */
package be.quanovik.homecontrol.fragments.nacs;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import be.quanovik.homecontrol.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class VideoRecordingsListFragment_ViewBinding implements Unbinder {
  private VideoRecordingsListFragment target;

  @UiThread
  public VideoRecordingsListFragment_ViewBinding(VideoRecordingsListFragment target, View source) {
    this.target = target;

    target.mEmptyView = Utils.findRequiredViewAsType(source, R.id.emptyview, "field 'mEmptyView'", TextView.class);
    target.mListVideorecordings = Utils.findRequiredViewAsType(source, R.id.list_videorecordings, "field 'mListVideorecordings'", ListView.class);
  }

  @Override
  public void unbind() {
    VideoRecordingsListFragment target = this.target;
    // A null target means unbind already ran once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEmptyView = null;
    target.mListVideorecordings = null;
  }
}
