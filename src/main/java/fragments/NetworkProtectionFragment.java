/*
 * Shows the network protection text as a static page. It uses the shared fragment_text_page layout
 * and only sets the text, and its listener interface declares no methods.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valtavo.intothedarknew.R;

/** The network protection page of SettingsActivity. */
public class NetworkProtectionFragment extends Fragment {

    /** Implemented by the activity that shows this page. */
    public interface NetworkProtectionListener {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Same layout as the other settings text pages; only the string resource set on
        // fragment_text differs.
        View view = inflater.inflate(R.layout.fragment_text_page, container, false);
        ((TextView) view.findViewById(R.id.fragment_text)).setText(R.string.network_protection_text);
        return view;
    }
}
