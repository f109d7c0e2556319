package com.valtavo.intothedarknew.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.valtavo.intothedarknew.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppListActivityTest {
    @Test
    public void aCheckedAppIsKeptOutOfTheTunnelUntilUnchecked() {
        AppListActivity screen = Robolectric.buildActivity(AppListActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.appsRecycler);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        CheckBox check = list.getChildAt(0).findViewById(R.id.appCheck);

        check.performClick();
        assertEquals(screen.apps.get(0).packageName, screen.profileDatabase.getDisallowedApps().get(0).getPkgName());
        check.performClick();
        assertTrue(screen.profileDatabase.getDisallowedApps().isEmpty());
    }
}
