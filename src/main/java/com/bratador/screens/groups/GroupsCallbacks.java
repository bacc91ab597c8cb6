package com.bratador.screens.groups;

import com.bratador.models.Group;

/**
 *
 * The callback interface that will send message to the parent
 * fragment from the child fragment
 *
 */
public interface GroupsCallbacks {

    public void gotoConfirmJoin(Group group, String code);
    public void gotoCreate();
    public void gotoJoin();
    /**
     * Called once the server confirms that a group was created.
     */
    public void groupCreated();

}
