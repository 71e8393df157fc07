/*
 * Hooks four buttons under a source view up to the main activity's click handlers and removes
 * those hooks on teardown. The constructor finds each button by id, keeps it in a field and sets a
 * debouncing listener that calls the matching activity method. unbind clears the target, detaches
 * every listener and drops the views, and may run only once.
 */
package com.sysavo.guitartab;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public final class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  private View saveBtn;

  private View clearBtn;

  private View backBtn;

  private View playBtn;

  public MainActivity_ViewBinding(MainActivity target) {
    // Searches the whole window by using its decor view as the root.
    this(target, target.getWindow().getDecorView());
  }

  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is absent, naming this handler in the message.
    view = Utils.findRequiredView(source, R.id.btn_save, "method 'onSaveButtonClicked'");
    saveBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSaveButtonClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_trash, "method 'onClearButtonClicked'");
    clearBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClearButtonClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_back, "method 'onBackButtonClicked'");
    backBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBackButtonClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_play, "method 'onPlayButtonClicked'");
    playBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onPlayButtonClicked();
      }
    });
  }

  @Override
  public void unbind() {
    // A second call throws here, because the first call nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    // Detaching each listener releases the anonymous class that still holds target.
    saveBtn.setOnClickListener(null);
    saveBtn = null;
    clearBtn.setOnClickListener(null);
    clearBtn = null;
    backBtn.setOnClickListener(null);
    backBtn = null;
    playBtn.setOnClickListener(null);
    playBtn = null;
  }
}
