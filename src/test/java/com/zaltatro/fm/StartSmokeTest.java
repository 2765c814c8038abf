package com.zaltatro.fm;

import com.zaltatro.fm.main.FmStartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartSmokeTest extends FmTestBase {
    @Test
    public void start() {
        FmStartActivity a = startApp();
        System.out.println("TEXT:\n" + visibleText(a.getWindow().getDecorView()));
    }
}
