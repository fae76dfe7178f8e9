package vc.bjn.catalyst.listenerservice.service.userswitcher;

import com.sun.jna.Pointer;

/**
 * The few libc calls needed to look up users and groups and to switch the process to them.
 * The lookups return a native handle (null when not found) that {@link #readPasswd} and {@link #readGroup} copy out;
 * reading a null handle gives a zeroed struct, so uid/gid 0 means "not found".
 */
public interface LibC {

    Pointer getpwnam(String name);

    Pointer getpwuid(int uid);

    Pointer getgrnam(String name);

    Pointer getgrgid(int gid);

    PasswdStruct readPasswd(Pointer passwd);

    GroupStruct readGroup(Pointer group);

    int setreuid(int ruid, int euid);

    int setregid(int rgid, int egid);

    /**
     * The fields of a {@code struct passwd} that are used.
     */
    class PasswdStruct {
        private final String name;
        private final int uid;
        private final int gid;

        public PasswdStruct(String name, int uid, int gid) {
            this.name = name;
            this.uid = uid;
            this.gid = gid;
        }

        public String getName() {
            return name;
        }

        public int getUid() {
            return uid;
        }

        public int getGid() {
            return gid;
        }
    }

    /**
     * The fields of a {@code struct group} that are used.
     */
    class GroupStruct {
        private final String name;
        private final int gid;

        public GroupStruct(String name, int gid) {
            this.name = name;
            this.gid = gid;
        }

        public String getName() {
            return name;
        }

        public int getGid() {
            return gid;
        }
    }
}
