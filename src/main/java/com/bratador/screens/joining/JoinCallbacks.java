package com.bratador.screens.joining;

import com.bratador.models.Child;
import com.bratador.models.Role;

/**
 * The steps of joining, carried out by the activity that hosts them.
 */
public interface JoinCallbacks {
    public void gotoVerifyMobile(String number);

    public void gotoAddFamily();

    public void gotoChildren(Role role, int children);

    public void gotoEditChild(Child child);
}
