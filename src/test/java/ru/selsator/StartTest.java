package ru.selsator;

import org.junit.Test;

import static org.junit.Assert.assertNotNull;

public class StartTest extends AppTestCase {

    @Test
    public void launcherStartReachesMainActivityWithDrawer() {
        MainActivity main = launch();
        assertNotNull(main.findViewById(R.id.drawer_layout));
    }
}
