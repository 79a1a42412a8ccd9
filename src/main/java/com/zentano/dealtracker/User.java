package com.zentano.dealtracker;

/**
 * The stored user, as SharedPrefManager.getUser reads it back. The username is the device id that
 * StartUpActivity reports at install.
 */
public class User {

    /**
     * Final, so a User's username cannot change after construction.
     */
    private final String username;

    public User(int id, String username, String email, String firstname, String lastname) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
