/*
 * Connects PushButtonDetailFragment to a view tree: looks up its two required views, assigns them
 * to the fragment's fields, and routes four button clicks to its handler methods. Each clicked
 * view is kept in a field so that unbind can remove its listener and drop the reference. unbind
 * can run once; a second call throws.
 */
package be.quanovik.homecontrol.fragments.settings;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import be.quanovik.homecontrol.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class PushButtonDetailFragment_ViewBinding implements Unbinder {
  private PushButtonDetailFragment target;

  private View view2131296313;

  private View view2131296333;

  private View view2131296309;

  private View view2131296335;

  public PushButtonDetailFragment_ViewBinding(final PushButtonDetailFragment target, View source) {
    this.target = target;

    View view;
    // A required view missing from the layout raises an error whose message uses the given field
    // description.
    target.mTxtName = Utils.findRequiredViewAsType(source, R.id.txt_name, "field 'mTxtName'", TextView.class);
    target.mBtnSubscribeCheck = Utils.findRequiredViewAsType(source, R.id.btn_subscribe_check, "field 'mBtnSubscribeCheck'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.btn_doorlock, "method 'selectDoorlock'");
    view2131296313 = view;
    // The debouncing listener drops a second click that arrives before the first one has been
    // handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.selectDoorlock();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_ringtone, "method 'selectRingtone'");
    view2131296333 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.selectRingtone();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_action, "method 'selectAction'");
    view2131296309 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.selectAction();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_subscribe, "method 'onSubscribe'");
    view2131296335 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSubscribe();
      }
    });
  }

  @Override
  public void unbind() {
    PushButtonDetailFragment target = this.target;
    // target is cleared first, so any later unbind call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTxtName = null;
    target.mBtnSubscribeCheck = null;

    // Each listener is removed, then the view reference cleared, so neither the fragment nor its
    // views stay reachable from this object.
    view2131296313.setOnClickListener(null);
    view2131296313 = null;
    view2131296333.setOnClickListener(null);
    view2131296333 = null;
    view2131296309.setOnClickListener(null);
    view2131296309 = null;
    view2131296335.setOnClickListener(null);
    view2131296335 = null;
  }
}
