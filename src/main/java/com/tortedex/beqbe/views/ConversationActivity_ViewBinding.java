/*
 * Connects ConversationActivity to its layout with ButterKnife. The constructor looks up three
 * views by id and stores them in the activity's fields, then gives the back and send views
 * debounced click listeners that call goBack and sendMessage. unbind reverses this by nulling the
 * fields and detaching both listeners, and it may run only once per binding.
 */
package com.tortedex.beqbe.views;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tortedex.beqbe.green.R;

public class ConversationActivity_ViewBinding implements Unbinder {
  private ConversationActivity target;

  /**
   * The two clickable views are kept here because the activity has no field for them, and unbind
   * needs them to remove their listeners.
   */
  private View viewBackBtn;

  private View viewSendMessage;

  public ConversationActivity_ViewBinding(final ConversationActivity target, View source) {
    this.target = target;

    View view;
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.alertsRecyclerView, "field 'recyclerView'", RecyclerView.class);
    target.titleConv = Utils.findRequiredViewAsType(source, R.id.textView, "field 'titleConv'", TextView.class);
    target.messageEditTxt = Utils.findRequiredViewAsType(source, R.id.messageEditText, "field 'messageEditTxt'", EditText.class);
    view = Utils.findRequiredView(source, R.id.backBtn, "method 'goBack'");
    viewBackBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.goBack();
      }
    });
    view = Utils.findRequiredView(source, R.id.sendMessage, "method 'sendMessage'");
    viewSendMessage = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.sendMessage();
      }
    });
  }

  @Override
  public void unbind() {
    ConversationActivity target = this.target;
    // A null target means unbind already ran, so a second call throws instead of touching released
    // views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.titleConv = null;
    target.messageEditTxt = null;

    viewBackBtn.setOnClickListener(null);
    viewBackBtn = null;
    viewSendMessage.setOnClickListener(null);
    viewSendMessage = null;
  }
}
