/*
 * Binds libc's user and group lookups and id-switching calls through JNA, forwards each LibC
 * method to them unchanged, and copies the needed fields out of the returned native structs by
 * fixed byte offsets.
 */
package vc.bjn.catalyst.listenerservice.service.userswitcher;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * {@link LibC} through JNA. Reads the leading fields of {@code struct passwd} (name, passwd, uid, gid) and
 * {@code struct group} (name, passwd, gid), which have the same layout on Linux and macOS.
 */
public class JnaLibC implements LibC {

    /**
     * The native functions, bound by JNA.
     */
    public interface CLibrary extends Library {
        Pointer getpwnam(String name);

        Pointer getpwuid(int uid);

        Pointer getgrnam(String name);

        Pointer getgrgid(int gid);

        int setreuid(int ruid, int euid);

        int setregid(int rgid, int egid);
    }

    private final CLibrary c;

    /**
     * Wrapping the LinkageError lets callers handle a missing or unloadable libc like any other
     * user-switching failure.
     */
    public JnaLibC() throws UserSwitcherException {
        try {
            c = Native.load("c", CLibrary.class);
        } catch (LinkageError e) {
            throw new UserSwitcherException("Unable to load libc through JNA", e);
        }
    }

    @Override
    public Pointer getpwnam(String name) {
        return c.getpwnam(name);
    }

    @Override
    public Pointer getpwuid(int uid) {
        return c.getpwuid(uid);
    }

    @Override
    public Pointer getgrnam(String name) {
        return c.getgrnam(name);
    }

    @Override
    public Pointer getgrgid(int gid) {
        return c.getgrgid(gid);
    }

    @Override
    public PasswdStruct readPasswd(Pointer passwd) {
        // A null handle, such as when the user was not found, gives a null name with uid and gid
        // 0.
        if (passwd == null) {
            return new PasswdStruct(null, 0, 0);
        }
        // Two pointers (name, passwd) precede uid, and each id is read as a 4-byte int: with
        // 8-byte pointers uid is at 16 and gid at 20.
        int idOffset = 2 * Native.POINTER_SIZE;
        return new PasswdStruct(passwd.getPointer(0).getString(0), passwd.getInt(idOffset), passwd.getInt(idOffset + 4));
    }

    @Override
    public GroupStruct readGroup(Pointer group) {
        if (group == null) {
            return new GroupStruct(null, 0);
        }
        // The gid follows the name and passwd pointers, so it is at offset 16 with 8-byte
        // pointers.
        return new GroupStruct(group.getPointer(0).getString(0), group.getInt(2 * Native.POINTER_SIZE));
    }

    @Override
    public int setreuid(int ruid, int euid) {
        // Returns libc's result as it is: 0 on success, -1 on failure.
        return c.setreuid(ruid, euid);
    }

    @Override
    public int setregid(int rgid, int egid) {
        return c.setregid(rgid, egid);
    }
}
