package yo.host.ui.weather.map

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

/**
 * The weather that the station shown in the map's bottom sheet reports: its temperature and how
 * old the report is, once they have loaded.
 */
class WeatherFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val text = TextView(inflater.context)
        val station = ViewModelProviders.of(requireActivity()).get(StationsMapViewModel::class.java).selectedStation
        val icon = station?.icon
        val weather = icon?.title
        text.text = listOfNotNull(weather, station?.subtitle).joinToString(" · ")
        if (icon != null && weather != null) text.setCompoundDrawablesWithIntrinsicBounds(icon.iconRes, 0, 0, 0)
        return text
    }
}
