package me.ixvera.masks.activity;

import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import me.ixvera.masks.Globals;
import me.ixvera.masks.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void newInstallShowsIntroPagesThenLogin() {
        Globals.resetGlobas();
        SplashActivity_ a = Robolectric.buildActivity(SplashActivity_.class).setup().get();
        ViewPager pager = (ViewPager) a.findViewById(R.id.viewPager);
        // three intro pictures and the login page
        assertEquals(4, pager.getAdapter().getCount());
        assertSame(a.pageStart, a.viewList.get(3));
        assertNotNull(a.pageStart.findViewById(R.id.register));
        assertNotNull(a.pageStart.findViewById(R.id.qqlogin));
        a.pageStart.findViewById(R.id.loging).performClick();
        Intent next = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity_.class.getName(), next.getComponent().getClassName());
    }
}
