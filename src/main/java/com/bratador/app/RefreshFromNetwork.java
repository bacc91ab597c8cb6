package com.bratador.app;

/**
 * A page that loads its content again from the server when it is shown.
 */
public interface RefreshFromNetwork {
    public void networkRefresh();
}
