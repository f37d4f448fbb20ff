/*
 * Forwards each key event passed to b to the owner's superDispatchKeyEvent and returns that call's
 * result unchanged.
 */
package app.ui;

import android.view.KeyEvent;

public final class KeyEventForwarder implements l0.i {
   public final ActivityHelper owner;

   public KeyEventForwarder(ActivityHelper owner) {
      this.owner = owner;
   }

   @Override
   public final boolean b(KeyEvent event) {
      return this.owner.superDispatchKeyEvent(event);
   }
}
