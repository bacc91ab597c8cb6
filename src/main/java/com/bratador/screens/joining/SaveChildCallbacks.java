package com.bratador.screens.joining;

import com.bratador.models.Child;

/**
 * Takes a child that EditChildFragment has filled in.
 */
public interface SaveChildCallbacks {
    public void onSaveChild(Child child);
}
