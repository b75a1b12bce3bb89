/*
 * Binds each LabelSpec to a row inflated from the given layout, with the subtitle in R.id.title
 * and the text in R.id.summary.
 */
package yo.host.ui.location.properties;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import app.input.inertia.LabelSpec;

import yo.app.R;

/**
 * Populates a list of 'subtitle' and 'text' pairs (see LabelSpec).
 * <p/>
 * The data item is always app.input.inertia.LabelSpec
 */
public class PropertyListAdapter extends ArrayAdapter<LabelSpec> {
  private LayoutInflater myInflater;
  private int myResource;

  public PropertyListAdapter(Context context, int resource, List<LabelSpec> items) {
    super(context, resource, items);
    myResource = resource;
    // The inflater is fetched once here and reused for each new row.
    myInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }


  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Recycled rows are reused as they are, and only new rows are inflated.
    View v = convertView;
    if (v == null) {
      v = myInflater.inflate(myResource, parent, false);
    }

    LabelSpec item = getItem(position);

    TextView titleView = v.findViewById(R.id.title);
    titleView.setText(item.subtitle);

    // A null text is shown as empty, so a recycled row does not keep its old summary.
    CharSequence text = item.text;
    if (text == null) {
      text = "";
    }

    TextView summaryView = v.findViewById(R.id.summary);
    summaryView.setText(text);

    // The tag lets code holding the row view read its LabelSpec back.
    v.setTag(item);

    return v;
  }

}
