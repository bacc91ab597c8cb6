package com.bratador.app;

/**
 * A screen that gives the title its activity shows.
 */
public interface HasTitle {
    public String getFragmentOrActivityTitle();
}
