package vc.bjn.catalyst.listenerservice.service.userswitcher;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * Looks users and groups up through JNA on this machine and compares with /etc/passwd and /etc/group.
 */
public class JnaUserSwitcherServiceTest {

    private JnaUserSwitcherService service;

    @Before
    public void setUp() throws Exception {
        // Skips rather than fails on systems without a readable /etc/passwd.
        Assume.assumeTrue(Files.isReadable(Paths.get("/etc/passwd")));
        service = new JnaUserSwitcherService();
    }

    @Test
    public void looksUpNobodyAndItsPrimaryGroup() throws Exception {
        // passwd fields: 0 name, 2 uid, 3 primary gid.
        String[] passwd = entry("/etc/passwd", 0, "nobody");
        User user = service.getUser("nobody");
        assertEquals("nobody", user.getName());
        assertEquals(Integer.parseInt(passwd[2]), user.getId());
        assertEquals("nobody", service.getUser(user.getId()).getName());

        Group group = user.getPrimaryGroup();
        assertEquals(Integer.parseInt(passwd[3]), group.getId());
        // group fields: 0 name, 2 gid.
        assertEquals(entry("/etc/group", 2, passwd[3])[0], group.getName());
        assertEquals(group.getId(), service.getGroup(group.getName()).getId());
    }

    @Test(expected = UserSwitcherException.class)
    public void unknownUserIsAnError() throws Exception {
        service.getUser("no-such-user-here");
    }

    private static String[] entry(String file, int field, String value) throws Exception {
        // The length check keeps short lines from throwing. A missing entry fails as an
        // AssertionError.
        return Files.readAllLines(Paths.get(file)).stream().map(line -> line.split(":"))
            .filter(fields -> fields.length > field && fields[field].equals(value)).findFirst().orElseThrow(AssertionError::new);
    }
}
