/*
 * Binds MainActivity's nextButton and skipButton fields to their layout views during inject.
 * findRequiredView fails when either view is missing, and reset clears both fields.
 */
package net.melvelia.plugmein.activity;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;

import net.melvelia.plugmein.R;

public class MainActivity$$ViewInjector<T extends MainActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.nextButton, "field 'nextButton'");
    target.nextButton = finder.castView(view, R.id.nextButton, "field 'nextButton'");
    view = finder.findRequiredView(source, R.id.skipButton, "field 'skipButton'");
    target.skipButton = finder.castView(view, R.id.skipButton, "field 'skipButton'");
  }

  /**
   * Nulls the injected buttons so the target no longer holds references to its views.
   */
  @Override public void reset(T target) {
    target.nextButton = null;
    target.skipButton = null;
  }
}
