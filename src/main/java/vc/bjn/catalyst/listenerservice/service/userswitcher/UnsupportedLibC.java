/*
 * Implements LibC without loading any native library, so creating it cannot fail the way JnaLibC's
 * constructor can; each exception names the method that was called.
 */
package vc.bjn.catalyst.listenerservice.service.userswitcher;

import com.sun.jna.Pointer;

/**
 * {@link LibC} for systems without it (Windows): every call throws {@link UnsupportedOperationException},
 * which the callers take as "keep running as the current user".
 */
public class UnsupportedLibC implements LibC {

    @Override
    public Pointer getpwnam(String name) {
        throw new UnsupportedOperationException("getpwnam");
    }

    @Override
    public Pointer getpwuid(int uid) {
        throw new UnsupportedOperationException("getpwuid");
    }

    @Override
    public Pointer getgrnam(String name) {
        throw new UnsupportedOperationException("getgrnam");
    }

    @Override
    public Pointer getgrgid(int gid) {
        throw new UnsupportedOperationException("getgrgid");
    }

    /**
     * Reading also throws, so the zeroed-struct result that JnaLibC gives for a null handle never
     * happens here.
     */
    @Override
    public PasswdStruct readPasswd(Pointer passwd) {
        throw new UnsupportedOperationException("readPasswd");
    }

    @Override
    public GroupStruct readGroup(Pointer group) {
        throw new UnsupportedOperationException("readGroup");
    }

    /**
     * Throws instead of returning -1, so callers get an exception rather than a libc error code.
     */
    @Override
    public int setreuid(int ruid, int euid) {
        throw new UnsupportedOperationException("setreuid");
    }

    @Override
    public int setregid(int rgid, int egid) {
        throw new UnsupportedOperationException("setregid");
    }
}
