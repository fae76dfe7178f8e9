package vc.bjn.catalyst.listenerservice.service.userswitcher;

/**
 * Looks up operating system users and groups so that the process can switch to them.
 */
public interface UserSwitcherService {

    User getUser(String username) throws UserSwitcherException;

    User getUser(int userId) throws UserSwitcherException;

    Group getGroup(String groupName) throws UserSwitcherException;

    Group getGroup(int groupId) throws UserSwitcherException;
}
