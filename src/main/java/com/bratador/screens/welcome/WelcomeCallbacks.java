/*
 * Navigation that welcome screens ask their host activity to perform.
 */
package com.bratador.screens.welcome;

public interface WelcomeCallbacks {
    public void gotoLogin();

    public void gotoPwReset(String email);
}
