/*
 * Runs SearchServerAdapter under Robolectric with three servers in two groups. The test checks how
 * filter changes the item count and which of the hint and results views is visible.
 */
package adapter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valtavo.intothedarknew.model.ServerListModel;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchServerAdapterTest {

    @Test
    public void filterKeepsMatchingServersAndShowsHintForNone() {
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<ServerListModel> servers = new ArrayList<>();
        // Two servers are in the group Germany and one is in France, so a group query can be told
        // apart from a server-name query.
        for (String[] s : new String[][]{{"Berlin", "Germany"}, {"Paris", "France"}, {"Frankfurt", "Germany"}}) {
            ServerListModel model = new ServerListModel();
            model.setServerName(s[0]);
            model.setGroupName(s[1]);
            servers.add(model);
        }
        // A no-op item listener, since no clicks are simulated.
        SearchServerAdapter adapter = new SearchServerAdapter(context, servers, (holder, list, position) -> { });
        TextView hint = new TextView(context);
        RecyclerView results = new RecyclerView(context);
        RecyclerView groups = new RecyclerView(context);

        // "germ" is lower case while the group is "Germany", so the test expects matching
        // regardless of case, with the two German servers left.
        adapter.filter("germ", hint, results, groups);
        assertEquals(2, adapter.getItemCount());
        assertEquals(View.GONE, hint.getVisibility());
        assertEquals(View.VISIBLE, results.getVisibility());

        // No name or group contains "Tokyo", so the list is empty and the hint is shown instead.
        adapter.filter("Tokyo", hint, results, groups);
        assertEquals(0, adapter.getItemCount());
        assertEquals(View.VISIBLE, hint.getVisibility());
    }
}
