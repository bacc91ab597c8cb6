package com.bratador.screens.main;

/**
 * Moves the landing page to one of its tabs.
 */
public interface MainPagerCallbacks {
    public enum TabNames {
        FEED, GROUP
    }

    public void gotoTab(TabNames tab);
}
