package vc.bjn.catalyst.listenerservice.service.userswitcher;

/**
 * An operating system user that the process can switch to.
 */
public interface User {

    String getName();

    int getId();

    Group getPrimaryGroup() throws UserSwitcherException;

    /**
     * Sets the real and effective user id of the process to this user.
     */
    void switchTo() throws UserSwitcherException;

    /**
     * Switches the process to this user's primary group, then to this user.
     */
    void switchToWithPrimaryGroup() throws UserSwitcherException;
}
