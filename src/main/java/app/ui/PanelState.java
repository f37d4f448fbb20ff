/*
 * A plain mutable record of one panel's views, menu and open, prepared and handled flags; it holds
 * no logic, so the code that reads and writes these fields must keep them consistent.
 */
package app.ui;

import android.os.Bundle;
import android.view.View;

public final class PanelState {

   public int featureId;

   public int background;
   public int windowAnimations;

   public boolean isPrepared;

   public boolean isHandled;

   public boolean isOpen;
   public boolean qwertyMode;

   public boolean refreshDecorView;

   public Bundle frozenMenuState;

   public int gravity;

   public OutsideTouchLayout decorView;

   public View createdPanelView;

   public View shownPanelView;

   public k.m_2 menu;

   public k.i menuPresenter;

   public j.d listPresenterContext;
}
