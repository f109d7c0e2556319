/*
 * Shows the VPN protocols text as a static page. It uses the shared fragment_text_page layout and
 * only sets the text, and its listener interface declares no methods.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valtavo.intothedarknew.R;

/** The VPN protocols page of SettingsActivity. */
public class VpnProtocolsFragment extends Fragment {

    /** Implemented by the activity that shows this page. */
    public interface VpnProtocolsListener {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Same layout and text view id as the other settings pages; only the string resource
        // differs.
        View view = inflater.inflate(R.layout.fragment_text_page, container, false);
        ((TextView) view.findViewById(R.id.fragment_text)).setText(R.string.vpn_protocols_text);
        return view;
    }
}
