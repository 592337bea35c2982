/*
 * Connects an IncomingPushActivity to its layout. The constructor looks up each required view
 * under the source view and stores the text, icon and label views in the activity's fields. It
 * attaches debounced click listeners that send the manual-action, open-door and ignore buttons to
 * the matching activity methods. The three clickable views are also kept here so unbind can detach
 * their listeners. unbind clears the activity's fields and these listeners, and a second call
 * throws.
 */
package be.quanovik.homecontrol.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import be.quanovik.homecontrol.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class IncomingPushActivity_ViewBinding implements Unbinder {
  private IncomingPushActivity target;

  /**
   * Clickable views are held so unbind can remove their listeners. The ignore button has no
   * activity field, so this is its only reference.
   */
  private View btnManualactionView;
  private View btnOpendoorView;
  private View btnIgnoreView;

  public IncomingPushActivity_ViewBinding(IncomingPushActivity target) {
    // Binds against the window's decor view, so the activity's content view must already be set or
    // the required lookups fail.
    this(target, target.getWindow().getDecorView());
  }

  public IncomingPushActivity_ViewBinding(final IncomingPushActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws if the id is missing or the view has the wrong type. The quoted
    // text names the field or method in that error message.
    target.mTxtIncomingCall = Utils.findRequiredViewAsType(source, R.id.txt_incomingcall, "field 'mTxtIncomingCall'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_manualaction, "field 'mBtnManualaction' and method 'onManualActionClick'");
    target.mBtnManualaction = view;
    btnManualactionView = view;
    // The debouncing listener drops rapid repeat clicks, so a quick double tap does not run the
    // action twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onManualActionClick();
      }
    });
    target.mBtnManualactionIcon = Utils.findRequiredViewAsType(source, R.id.btn_manualaction_icon, "field 'mBtnManualactionIcon'", ImageView.class);
    target.mBtnManualactionLabel = Utils.findRequiredViewAsType(source, R.id.btn_manualaction_label, "field 'mBtnManualactionLabel'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_opendoor, "field 'mBtnOpendoor' and method 'onOpenDoorClick'");
    target.mBtnOpendoor = view;
    btnOpendoorView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOpenDoorClick();
      }
    });
    target.mBtnOpendoorIcon = Utils.findRequiredViewAsType(source, R.id.ico_btn_opendoor, "field 'mBtnOpendoorIcon'", ImageView.class);
    target.mBtnOpendoorLabel = Utils.findRequiredViewAsType(source, R.id.txt_btn_opendoor, "field 'mBtnOpendoorLabel'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_ignore, "method 'onIgnore'");
    btnIgnoreView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onIgnore();
      }
    });
  }

  @Override
  public void unbind() {
    // Nulling target first makes a second unbind throw instead of touching the views again.
    IncomingPushActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTxtIncomingCall = null;
    target.mBtnManualaction = null;
    target.mBtnManualactionIcon = null;
    target.mBtnManualactionLabel = null;
    target.mBtnOpendoor = null;
    target.mBtnOpendoorIcon = null;
    target.mBtnOpendoorLabel = null;

    // Listeners are removed because they capture the activity, which would otherwise stay
    // reachable from the views.
    btnManualactionView.setOnClickListener(null);
    btnManualactionView = null;
    btnOpendoorView.setOnClickListener(null);
    btnOpendoorView = null;
    btnIgnoreView.setOnClickListener(null);
    btnIgnoreView = null;
  }
}
