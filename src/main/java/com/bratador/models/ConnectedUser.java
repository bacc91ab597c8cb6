/*
 * Serializable holder of a user's id, name, image and role, whose toString returns just the name,
 * which may be null.
 */
package com.bratador.models;

import java.io.Serializable;

public class ConnectedUser implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public String name;
    public String image;
    public Role role = Role.ROLE_UNDEFINED;

    public ConnectedUser() {

    }

    @Override
    public String toString() {
        return this.name;
    }
}
