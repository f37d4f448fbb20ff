/*
 * A content frame that lets its host handle key events first and treats a touch-down landing more
 * than five pixels outside its own bounds as a request to close panel 0.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.appcompat.widget.ContentFrameLayout;

public final class OutsideTouchLayout extends ContentFrameLayout {

   public final DialogDelegate host;

   public OutsideTouchLayout(DialogDelegate host, j.d context) {
      super(context, null);
      this.host = host;
   }

   @Override
   public final boolean dispatchKeyEvent(KeyEvent event) {
      // Normal view dispatch runs only when the host reports the key as unhandled.
      return this.host.dispatchKeyEvent(event) ? true : super.dispatchKeyEvent(event);
   }

   @Override
   public final boolean onInterceptTouchEvent(MotionEvent ev) {
      // Action 0 is ACTION_DOWN; moves, ups and all other actions go straight to the default
      // handling.
      if(ev.getAction() == 0) {
         int x = (int)ev.getX();
         // The five-pixel margin tolerates touches near the edge: with a width of 100, x = 104
         // counts as inside, while x = 106 closes the panel.
         int y = (int)ev.getY();
         // a touch down outside the bounds closes the panel
         if(x < -5 || y < -5 || x > this.getWidth() + 5 || y > this.getHeight() + 5) {
            DialogDelegate host = this.host;
            host.closePanel(host.getPanelState(0), true);
            // Returning true intercepts the gesture, so child views never see this touch.
            return true;
         }
      }

      return super.onInterceptTouchEvent(ev);
   }

   @Override
   public final void setBackgroundResource(int resId) {
      this.setBackgroundDrawable(g0.a_2.z(this.getContext(), resId));
   }
}
