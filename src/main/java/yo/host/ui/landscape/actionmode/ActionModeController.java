/*
 * Drives the support action bar's contextual action mode from ActionModeState updates.
 * onActionModeStateChanged records the latest state, then finishes the mode, starts a new one, or
 * invalidates the held one so that onPrepareActionMode re-reads that state and sets which of the
 * edit, properties, share and delete items are visible. Clicks on those items and the end of the
 * mode are forwarded to an optional listener, which callers set and clear at any time.
 */
package yo.host.ui.landscape.actionmode;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import app.core.DebugLog;

import kotlin.jvm.internal.Intrinsics;

import yo.app.R;
import yo.host.ui.landscape.state.model.ActionModeState;

public final class ActionModeController {
   private final AppCompatActivity activity;
   private ActionModeListener listener;
   /** The mode the callback was created with; null until onCreateActionMode runs. */
   private ActionMode actionMode;
   /**
    * Written at the start of every onActionModeStateChanged call and read without a null check in
    * onPrepareActionMode, so a mode is only ever prepared after some state has been recorded here.
    */
   private ActionModeState currentState;

   public ActionModeController(AppCompatActivity activity) {
      Intrinsics.checkNotNullParameter(activity, "activity");
      this.activity = activity;
   }

   public final void onActionModeStateChanged(final ActionModeState actionModeState) {
      Intrinsics.checkNotNullParameter(actionModeState, "actionModeState");
      this.currentState = actionModeState;
      ActionMode myActionMode = this.actionMode;
      DebugLog.logFormattedTagged("ActionModeStateUiController", "onActionModeStateChanged: myActionMode=%s, state changed to %s", new Object[]{myActionMode, actionModeState});
      // A stopped state always ends the mode; a started state creates a mode when none is held, or
      // invalidates the held one so the menu is prepared again against the state just stored.
      if (!actionModeState.started) {
         this.finishActionMode();
      } else if (myActionMode == null && actionModeState.started) {
         this.startActionMode(actionModeState);
      } else if (myActionMode != null && actionModeState.started) {
         myActionMode.invalidate();
      }

   }

   /**
    * Does nothing to the UI when no mode is held, but clears the field either way so the next
    * started state creates a fresh mode.
    */
   private final void finishActionMode() {
      ActionMode mode = this.actionMode;
      if (mode != null) {
         // Finishing the mode makes the framework call the callback's onDestroyActionMode, which
         // reports onActionModeCanceled to the listener.
         mode.finish();
      }

      this.actionMode = null;
   }

   /**
    * The callback reads the latest state recorded by onActionModeStateChanged, so later invalidate
    * calls apply the current state's actions.
    */
   private final void startActionMode(final ActionModeState state) {
      DebugLog.logTagged("ActionModeStateUiController", "startActionMode");
      this.activity.startSupportActionMode(new ActionMode.Callback() {
         @Override
         public void onDestroyActionMode(ActionMode mode) {
            Intrinsics.checkNotNullParameter(mode, "mode");
            DebugLog.logTagged("ActionModeStateUiController", "onDestroyActionMode");
            ActionModeListener currentListener = ActionModeController.this.getListener();
            if (currentListener != null) {
               currentListener.onActionModeCanceled();
            }

         }

         @Override
         public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            Intrinsics.checkNotNullParameter(mode, "mode");
            Intrinsics.checkNotNullParameter(menu, "menu");
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.user_landscapes_action_menu, menu);
            // The mode is stored only once its menu is inflated; until then a further started
            // state still sees no mode and takes the start branch.
            ActionModeController.this.actionMode = mode;
            return true;
         }

         @Override
         public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            Intrinsics.checkNotNullParameter(mode, "mode");
            Intrinsics.checkNotNullParameter(menu, "menu");
            ActionModeState state = ActionModeController.this.currentState;
            MenuItem editItem = menu.findItem(R.id.action_edit);
            MenuItem propsItem = menu.findItem(R.id.action_props);
            MenuItem shareItem = menu.findItem(R.id.action_share);
            MenuItem deleteItem = menu.findItem(R.id.action_delete);
            // Only the actions allowed by the current state are shown
            Intrinsics.checkNotNullExpressionValue(deleteItem, "deleteItem");
            deleteItem.setVisible(state.actions.hasAction(4096));
            Intrinsics.checkNotNullExpressionValue(editItem, "editItem");
            editItem.setVisible(state.actions.hasAction(65536));
            Intrinsics.checkNotNullExpressionValue(propsItem, "propsItem");
            propsItem.setVisible(state.actions.hasAction(1));
            Intrinsics.checkNotNullExpressionValue(shareItem, "shareItem");
            shareItem.setVisible(state.actions.hasAction(16));
            // Visibility is recomputed on every prepare, so an invalidate after a state change is
            // enough to update the menu without recreating the mode.
            return false;
         }

         @Override
         public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
            Intrinsics.checkNotNullParameter(mode, "mode");
            Intrinsics.checkNotNullParameter(menuItem, "menuItem");
            if (menuItem.getItemId() == R.id.action_delete) {
               DebugLog.logTagged("ActionModeStateUiController", "onDeleteItemClick");
               ActionModeListener currentListener = ActionModeController.this.getListener();
               if (currentListener != null) {
                  currentListener.onDeleteClick();
               }

               // Delete is the only item that reports the click as handled; share, edit and
               // properties notify the listener but return false.
               return true;
            } else if (menuItem.getItemId() == R.id.action_share) {
               DebugLog.logTagged("ActionModeStateUiController", "onShareItemClick");
               ActionModeListener currentListener = ActionModeController.this.getListener();
               if (currentListener != null) {
                  currentListener.onShareClick();
               }

               return false;
            } else if (menuItem.getItemId() == R.id.action_edit) {
               DebugLog.logTagged("ActionModeStateUiController", "onEditItemClick");
               ActionModeListener currentListener = ActionModeController.this.getListener();
               if (currentListener != null) {
                  currentListener.onEditClick();
               }

               return false;
            } else if (menuItem.getItemId() == R.id.action_props) {
               DebugLog.logTagged("ActionModeStateUiController", "onOpenItemPropsClick");
               ActionModeListener currentListener = ActionModeController.this.getListener();
               if (currentListener != null) {
                  currentListener.onOpenPropsClick();
               }

               return false;
            } else {
               return false;
            }
         }
      });
   }

   public final ActionModeListener getListener() {
      return this.listener;
   }

   /**
    * The listener is looked up at click and destroy time, so replacing or clearing it also affects
    * a mode that is already showing.
    */
   public final void setListener(ActionModeListener listener) {
      this.listener = listener;
   }

   public final void clearListener() {
      this.listener = (ActionModeListener)null;
   }
}
