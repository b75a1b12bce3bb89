/*
 * Builds a single-choice alert dialog from a list of labels and reports what the user does through
 * three signals, which callers subscribe to before showing it. Callers set title, items,
 * selectedIndex and hasOkButton, then call createDialog. Row taps, the optional OK button and
 * cancelling each dispatch their own signal. Dismissing the dialog clears every listener, so a
 * caller that reuses the instance must subscribe again.
 */
package yo.host.ui.landscape.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import app.event.Signal;
import app.input.inertia.LabelSpec;
import rs.lib.mp.locale.LocaleStrings;

import yo.app.R;

public final class LandscapeChooserDialog {
   public final Signal<Object> okSignal = new Signal<>();
   public final Signal<Object> cancelSignal = new Signal<>();
   public final Signal<Integer> itemSelectedSignal = new Signal<>();
   public boolean hasOkButton;
   public String title = "[Title]";
   public CharSequence[] items = new CharSequence[0];
   /**
    * Position of the row shown as checked; it is also passed to the list as its initially checked
    * item.
    */
   public int selectedIndex;


   /**
    * Wraps each label in a LabelSpec whose id is its position as a string, so the first entry gets
    * id "0"; only the entry at selectedIndex is highlighted.
    */
   private final List<LabelSpec> createItems() {
      List<LabelSpec> list = new ArrayList<>();
      int selected = this.selectedIndex;
      int index = 0;

      for(int count = this.items.length; index < count; ++index) {
         LabelSpec item = new LabelSpec(String.valueOf(index), this.items[index].toString());
         list.add(item);
         // the second option carries an extra explanation
         if(index == 1) {
            item.text = LocaleStrings.translate("Keep the landscape while moving between cities");
         }

         boolean checked;
         if(index == selected) {
            checked = true;
         } else {
            checked = false;
         }

         item.highlighted = checked;
      }

      return list;
   }

   public final AlertDialog createDialog(Activity activity) {
      int count = this.items.length;
      boolean empty = true;
      if(!(count == 0)) {
         empty = false;
      }

      // An empty item array throws here before any builder work, so no dialog is ever built
      // without rows.
      if(empty) {
         throw new IllegalStateException("Check failed.");
      } else {
         AlertDialog.Builder builder = new AlertDialog.Builder(activity);
         builder.setTitle(this.title);
         final List<LabelSpec> list = this.createItems();
         CheckedPropertyAdapter adapter = new CheckedPropertyAdapter(activity, R.layout.checked_property_view_layout, list);
         if(this.hasOkButton) {
            // The custom layout is inflated only in the OK variant and supplies the button; its
            // handler only dispatches okSignal and does not dismiss the dialog itself.
            View view = activity.getLayoutInflater().inflate(R.layout.bind_landscape_dialog_layout, null);
            builder.setView(view);
            Button okButton = (Button)view.findViewById(R.id.ok);
            okButton.setText(LocaleStrings.translate("OK"));
            okButton.setOnClickListener(new View.OnClickListener() {
               @Override
               public final void onClick(View clicked) {
                  Signal.dispatchDefault(LandscapeChooserDialog.this.okSignal, null, 1, null);
               }
            });
         }

         builder.setSingleChoiceItems(adapter, this.selectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
               // The tapped position is dispatched as an Integer, e.g. 2 for the third row.
               LandscapeChooserDialog.this.itemSelectedSignal.dispatch(Integer.valueOf(which));
            }
         });
         AlertDialog dialog = builder.create();
         dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               Signal.dispatchDefault(LandscapeChooserDialog.this.cancelSignal, null, 1, null);
            }
         });
         // A cancelled dialog is also dismissed, so cancelSignal reaches its listeners before
         // dispose removes them.
         dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialogInterface) {
               LandscapeChooserDialog.this.dispose();
            }
         });
         return dialog;
      }
   }

   /**
    * Removes all listeners from all three signals; runs on every dismissal.
    */
   public final void dispose() {
      this.okSignal.removeAll();
      this.cancelSignal.removeAll();
      this.itemSelectedSignal.removeAll();
   }
}
