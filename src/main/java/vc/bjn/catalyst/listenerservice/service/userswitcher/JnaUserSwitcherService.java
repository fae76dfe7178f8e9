/*
 * Looks up Unix users and groups through a LibC backend and switches the running process's real
 * and effective user or group IDs. The public constructor picks the backend from the os.name
 * system property, while the package-private one takes any LibC. UserImpl and GroupImpl are inner
 * classes that wrap a passwd or group record and share the outer libC. Native Errors from these
 * calls are converted to checked UserSwitcherException. When both IDs change, the group is set
 * before the user, because a process that has given up root can no longer change its group.
 */
package vc.bjn.catalyst.listenerservice.service.userswitcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Implements {@link UserSwitcherService}.
 * Uses the JNA library to interface with Linux-specific libc functions to switch users and groups.
 * <p>
 * When Catalyst is run on a Windows machine, the LibC stuff is abstracted to an Unsupported LibC.
 */
@Service
@Profile({"default", "setup", "codereceive"})
public class JnaUserSwitcherService implements UserSwitcherService {

    private static final Logger LOGGER = LoggerFactory.getLogger(JnaUserSwitcherService.class);

    private final LibC libC;

    public JnaUserSwitcherService() throws UserSwitcherException {
        // The match ignores case, so an os.name such as "Windows 10" selects the unsupported
        // backend; every other OS uses JNA.
        boolean isWindows = System.getProperty("os.name").toLowerCase().contains("windows");
        if (isWindows) {
            libC = new UnsupportedLibC();
        } else {
            libC = new JnaLibC();
        }
    }

    // Lets a different LibC be supplied directly, bypassing the OS check.
    JnaUserSwitcherService(LibC libC) {
        this.libC = libC;
    }

    @Override
    public User getUser(String username) throws UserSwitcherException {
        // Null is rejected before any native call, with an unchecked IllegalArgumentException
        // rather than UserSwitcherException.
        if (username == null) throw new IllegalArgumentException("getUser: username must not be null");
        try {
            return new UserImpl(username);
        } catch (Error e) {
            throw handleJnaError(e);
        }
    }

    @Override
    public User getUser(int userId) throws UserSwitcherException {
        try {
            return new UserImpl(userId);
        } catch (Error e) {
            throw handleJnaError(e);
        }
    }


    @Override
    public Group getGroup(String groupName) throws UserSwitcherException {
        if (groupName == null) throw new IllegalArgumentException("getGroup: groupName must not be null");
        try {
            return new GroupImpl(groupName);
        } catch (Error e) {
            throw handleJnaError(e);
        }
    }

    @Override
    public Group getGroup(int groupId) throws UserSwitcherException {
        try {
            return new GroupImpl(groupId);
        } catch (Error e) {
            throw handleJnaError(e);
        }
    }

    public class UserImpl implements User {

        private final LibC.PasswdStruct passwdStruct;
        /**
         * Primary group, looked up lazily on first use and then cached.
         */
        private Group group;

        public UserImpl(int userId) throws UserSwitcherException {
            passwdStruct = libC.readPasswd(libC.getpwuid(userId));
            // Any record whose uid is 0 is reported as not found, so this lookup also rejects the
            // root account itself.
            if (passwdStruct.getUid() == 0) throw new UserSwitcherException("Could not find user with uid = " + userId);
        }

        public UserImpl(String username) throws UserSwitcherException {
            passwdStruct = libC.readPasswd(libC.getpwnam(username));
            if (passwdStruct.getUid() == 0)
                throw new UserSwitcherException("Could not find user with name = " + username);
        }

        @Override
        public String getName() {
            return passwdStruct.getName();
        }

        @Override
        public int getId() {
            return passwdStruct.getUid();
        }

        @Override
        public Group getPrimaryGroup() throws UserSwitcherException {
            if (group == null)
                group = new GroupImpl(passwdStruct.getGid());
            return group;
        }

        @Override
        public void switchTo() throws UserSwitcherException {
            int result;
            try {
                // Real and effective uid are both set to this user's uid.
                result = libC.setreuid(getId(), getId());
            } catch (Error e) {
                throw handleJnaError(e);
            }
            if (result != 0) {
                UserSwitcherException error = new UserSwitcherException("Failed to set user to " + getId());
                // Keeps the nonzero native result on the exception so callers can inspect it.
                error.code = result;
                throw error;
            } else {
                LOGGER.debug("Switched process to user {} ({})", getName(), getId());
            }
        }

        @Override
        public void switchToWithPrimaryGroup() throws UserSwitcherException {
            // A failed group switch is only logged; the user switch below still runs, so the
            // process can end up with the new uid but its old gid.
            try {
                getPrimaryGroup().switchTo();
            } catch (UserSwitcherException userSwitcherException) {
                // If the failure came from the group lookup itself, the group is still uncached,
                // so this repeats the lookup and its exception escapes the method.
                LOGGER.warn("Failed to switch group of process to {} ({})", getPrimaryGroup().getName(), getPrimaryGroup().getId());
            }
            switchTo();
        }
    }

    public class GroupImpl implements Group {
        private final LibC.GroupStruct groupStruct;

        public GroupImpl(int groupId) throws UserSwitcherException {
            groupStruct = libC.readGroup(libC.getgrgid(groupId));
            // As with users, a gid of 0 counts as not found, so the root group cannot be looked up
            // here.
            if (groupStruct.getGid() == 0)
                throw new UserSwitcherException("Could not find group with gid = " + groupId);
        }

        public GroupImpl(String groupName) throws UserSwitcherException {
            groupStruct = libC.readGroup(libC.getgrnam(groupName));
            if (groupStruct.getGid() == 0)
                throw new UserSwitcherException("Could not find group with name = " + groupName);
        }

        @Override
        public int getId() {
            return groupStruct.getGid();
        }

        @Override
        public String getName() {
            return groupStruct.getName();
        }

        @Override
        public void switchTo() throws UserSwitcherException {
            int result;
            try {
                // Real and effective gid are both set to this group's gid; a nonzero result
                // becomes the exception code.
                result = libC.setregid(getId(), getId());
            } catch (Error e) {
                throw handleJnaError(e);
            }
            if (result != 0) {
                UserSwitcherException error = new UserSwitcherException("Failed to set group to " + getId());
                error.code = result;
                throw error;
            } else {
                LOGGER.debug("Switched process to group {} ({})", getName(), getId());
            }
        }
    }

    // Returns rather than throws, so call sites write throw handleJnaError(e) and the compiler
    // sees that branch end.
    private static UserSwitcherException handleJnaError(Error e) {
        return new UserSwitcherException("JNA encountered an error", e);
    }
}
