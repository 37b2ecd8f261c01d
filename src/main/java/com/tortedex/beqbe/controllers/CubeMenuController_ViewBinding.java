/*
 * Connects a CubeMenuController to the views of its layout. The constructor looks up each view by
 * resource id, stores the needed ones in the controller's fields, and attaches click listeners
 * that forward to the controller's handler methods. Each view that got a listener is also kept
 * here so that unbind can detach it. unbind may be called only once, and afterwards the
 * controller's view fields are null and none of the listeners fire.
 */
package com.tortedex.beqbe.controllers;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tortedex.beqbe.green.R;

public class CubeMenuController_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and cleared by unbind; null here means the bindings were already
   * released.
   */
  private CubeMenuController target;

  /**
   * The view fields below hold the clicked views only so that unbind can remove their listeners;
   * of these, only the closed joystick is also handed to the controller.
   */
  private View viewClosedJoystick;

  private View viewBtnBack;

  private View viewBtnAlerts;

  private View viewBtnMsgs;

  private View viewBtnClose;

  private View viewBtnProfile;

  private View viewBtnSearch;

  private View viewBtnLeft;

  private View viewBtnTop;

  private View viewBtnAgenda;

  private View viewBtnCategories;

  public CubeMenuController_ViewBinding(final CubeMenuController target, View source) {
    this.target = target;

    // Required lookups throw if the layout lacks the id or the view has another type, and the
    // quoted strings name the field or method in that error.
    target.relLay = Utils.findRequiredViewAsType(source, R.id.buttons_parent_rel, "field 'relLay'", RelativeLayout.class);
    View view;
    // The closed joystick is both stored in the controller and wired to the open handler, so it is
    // looked up once and then cast separately.
    view = Utils.findRequiredView(source, R.id.closed_joystick, "field 'closedJoystick' and method 'onBtnOpenCLicked'");
    target.closedJoystick = Utils.castView(view, R.id.closed_joystick, "field 'closedJoystick'", AppCompatImageButton.class);
    viewClosedJoystick = view;
    // DebouncingOnClickListener drops further clicks until the main thread has moved on, so a
    // double tap runs the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnOpenCLicked();
      }
    });
    target.openJoystick = Utils.findRequiredViewAsType(source, R.id.open_joystick, "field 'openJoystick'", AppCompatImageView.class);
    // The messages badge is optional. Layouts without it leave the field null, so controller code
    // has to check it before use.
    target.msgsBadge = Utils.findOptionalViewAsType(source, R.id.messages_badge, "field 'msgsBadge'", TextView.class);
    target.alertsBadge = Utils.findRequiredViewAsType(source, R.id.alerts_badge, "field 'alertsBadge'", TextView.class);
    target.externalBadge = Utils.findRequiredViewAsType(source, R.id.external_badge, "field 'externalBadge'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_back, "method 'onBtnBackCLicked'");
    viewBtnBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnBackCLicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_alerts, "method 'startActivityAlerts'");
    viewBtnAlerts = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.startActivityAlerts();
      }
    });
    // The messages button is also optional. Without it no listener is attached and viewBtnMsgs
    // stays null, which unbind checks for.
    view = source.findViewById(R.id.btn_msgs);
    if (view != null) {
      viewBtnMsgs = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.startActivityConvs();
        }
      });
    }
    view = Utils.findRequiredView(source, R.id.btn_close, "method 'onBtnCloseCLicked'");
    viewBtnClose = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnCloseCLicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_profile, "method 'onBtnProfileCLicked'");
    viewBtnProfile = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnProfileCLicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_search, "method 'onBtnSearchCLicked'");
    viewBtnSearch = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnSearchCLicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_left, "method 'onBtnLeftCLicked'");
    viewBtnLeft = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnLeftCLicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_top, "method 'onBtnTopCLicked'");
    viewBtnTop = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnTopCLicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_agenda, "method 'onBtnAgendaCLicked'");
    viewBtnAgenda = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnAgendaCLicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_categories, "method 'onBtnCategoriesCLicked'");
    viewBtnCategories = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnCategoriesCLicked();
      }
    });
  }

  @Override
  public void unbind() {
    CubeMenuController target = this.target;
    // A second call fails here, so unbind must run once per binding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.relLay = null;
    target.closedJoystick = null;
    target.openJoystick = null;
    target.msgsBadge = null;
    target.alertsBadge = null;
    target.externalBadge = null;

    // Removing the listeners drops the views' references to the controller held through those
    // anonymous classes.
    viewClosedJoystick.setOnClickListener(null);
    viewClosedJoystick = null;
    viewBtnBack.setOnClickListener(null);
    viewBtnBack = null;
    viewBtnAlerts.setOnClickListener(null);
    viewBtnAlerts = null;
    if (viewBtnMsgs != null) {
      viewBtnMsgs.setOnClickListener(null);
      viewBtnMsgs = null;
    }
    viewBtnClose.setOnClickListener(null);
    viewBtnClose = null;
    viewBtnProfile.setOnClickListener(null);
    viewBtnProfile = null;
    viewBtnSearch.setOnClickListener(null);
    viewBtnSearch = null;
    viewBtnLeft.setOnClickListener(null);
    viewBtnLeft = null;
    viewBtnTop.setOnClickListener(null);
    viewBtnTop = null;
    viewBtnAgenda.setOnClickListener(null);
    viewBtnAgenda = null;
    viewBtnCategories.setOnClickListener(null);
    viewBtnCategories = null;
  }
}
