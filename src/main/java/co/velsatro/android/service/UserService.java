/*
 * Declares user registration, the login check, and reading or caching the current user's stored
 * identity.
 */
package co.velsatro.android.service;

import co.velsatro.android.model.UserModel;

public interface UserService {
    UserModel regUser(String name);
    UserModel getCurrentUser();
    void regUserByPlatm(final String json);
    UserModel getUserModel(String json);
    boolean isLogin();
}
