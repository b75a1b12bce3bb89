/*
 * Picks a title, a message and an image for an unlock prompt about one landscape, and hands them
 * to a helper object that builds the actual AlertDialog. The helper's click callback dispatches
 * cancelSignal. Its dismiss callback dispatches completeSignal and then removes the listeners from
 * both signals, so subscribers must be attached before the dialog closes and attached again for
 * any later use.
 */
package yo.host.ui.landscape.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import app.core.DebugLog;
import app.event.Signal;
import rs.lib.mp.locale.LocaleStrings;
import yo.host.rename.UnlockDialog;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeManifest;

public final class UnlockLandscapeDialog {
   public final Signal<Object> completeSignal = new Signal<>();
   public final Signal<Object> cancelSignal = new Signal<>();
   private final Activity activity;
   private final UnlockDialog unlockHelper;


   /**
    * Both callbacks are wired once per instance, and every dialog later built through
    * buildForLandscapeId shares them.
    */
   public UnlockLandscapeDialog(Activity activity) {
      super();
      this.activity = activity;
      this.unlockHelper = new UnlockDialog(activity);
      this.unlockHelper.setClickCallback(new CancelCallback());
      this.unlockHelper.setDismissCallback(new CompleteCallback());
   }

   /**
    * Only a landscape found in the collection that is premium and whose manifest type is "plugin"
    * gets the specific form: the title "Landscape - <name>", the manifest's drawable, and a
    * message that starts with the trial-over sentence. Any other id, including one missing from
    * the collection, gets the generic title, no image and only the full-version sentence.
    */
   @SuppressLint({"InflateParams"})
   public final AlertDialog buildForLandscapeId(String landscapeId) {
      DebugLog.logTagged("UnlockDialog", "buildForLandscapeId " + landscapeId);
      String title = LocaleStrings.translate("Get Full Version");
      LandscapeInfo info = LandscapeInfoCollection.get(landscapeId);
      boolean isTrialOver;
      Drawable drawable;
      if(info != null && info.isPremium() && "plugin".equals(info.getManifest().getType())) {
         LandscapeManifest manifest = info.getManifest();
         isTrialOver = true;
         String name = info.getManifest().getName();
         // A qualifying landscape must have a manifest name; a null name throws instead of giving
         // a blank title.
         if(name == null) {
            throw new IllegalStateException("Required value was null.".toString());
         }

         StringBuilder builder = new StringBuilder();
         builder.append(LocaleStrings.translate("Landscape"));
         builder.append(" - ");
         builder.append(LocaleStrings.translate(name));
         title = builder.toString();
         drawable = ContextCompat.getDrawable(this.activity, manifest.drawableId);
      } else {
         isTrialOver = false;
         drawable = null;
      }

      String fullVersionText = LocaleStrings.translate("All the landscapes available in Full Version of YoWindow");
      String message = fullVersionText;
      if(isTrialOver) {
         StringBuilder builder = new StringBuilder();
         builder.append(LocaleStrings.translate("Time trial is over."));
         builder.append(" ");
         builder.append(fullVersionText);
         message = builder.toString();
      }

      // The button label is the same translated unlock text whichever branch was taken.
      return this.unlockHelper.createDialog(title, message, LocaleStrings.translate("Unlock landscape"), drawable);
   }

   final class CancelCallback extends Lambda<Unit> implements Function0<Unit> {
      CancelCallback() {
         super(0);
      }

      @Override
      public Unit invoke() {
         this.doCancel();
         return Unit.INSTANCE;
      }

      public final void doCancel() {
         Signal.dispatchDefault(UnlockLandscapeDialog.this.cancelSignal, null, 1, null);
      }
   }

   final class CompleteCallback extends Lambda<Unit> implements Function0<Unit> {
      CompleteCallback() {
         super(0);
      }

      @Override
      public Unit invoke() {
         this.doComplete();
         return Unit.INSTANCE;
      }

      /**
       * Dispatching comes before clearing, so current subscribers still receive the completion
       * before both signals lose their listeners.
       */
      public final void doComplete() {
         Signal.dispatchDefault(UnlockLandscapeDialog.this.completeSignal, null, 1, null);
         UnlockLandscapeDialog.this.completeSignal.removeAll();
         UnlockLandscapeDialog.this.cancelSignal.removeAll();
      }
   }
}
