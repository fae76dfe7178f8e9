package vc.bjn.catalyst.listenerservice.service.userswitcher;

/**
 * An operating system group that the process can switch to.
 */
public interface Group {

    int getId();

    String getName();

    /**
     * Sets the real and effective group id of the process to this group.
     */
    void switchTo() throws UserSwitcherException;
}
