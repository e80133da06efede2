package com.zalvirio.chatgpt.Model;

/**
 * Fields are set once; a null name or email prints as "null" in toString.
 */
public class UserModel {
    private final String name;
    private final String email;

    public UserModel(String name, String email) {
        this.name = name;
        this.email = email;
    }
    public String getName() {
        return name;
    }
    public String getEmail() {
        return email;
    }
    //Same text as the {Name, Email} map stored under Users gives, so a stored user can be told
    @Override
    public String toString() {
        return "{Email=" + email + ", Name=" + name + "}";
    }
}
