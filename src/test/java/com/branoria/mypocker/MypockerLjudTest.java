package com.branoria.mypocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MypockerLjudTest {

    private MainActivity aktivitet;

    @Before
    public void starta() {
        aktivitet = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void appenRegistrerarPluginen() {
        assertEquals("com.branoria.mypocker", RuntimeEnvironment.getApplication().getPackageName());
        assertTrue(aktivitet.getPlugin("MypockerLjud") instanceof MypockerLjud);
    }
}
