/*
 * Runs make with a krantftp: rule against an embedded FTP server on a free local port, where one
 * user, krant, has write access to a temporary incoming dir. setUp starts the server, seeds state
 * origineel with a rule that fills it from dataset ds, and writes that dataset's properties;
 * stopServer shuts the server down after each test. The test checks which remote files are
 * fetched, renamed or skipped, what ends up in duct, the second run's report, and that a dataset
 * without host breaks config loading.
 */
package nl.fenmelor.duct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * make with a krantftp: rule, against a real FTP server on 127.0.0.1.
 */
public class KrantFtpTest extends DuctTestCase {

    private FtpServer server;

    private File incoming;

    private String datasetProps;

    @Before
    public void setUp() throws Exception {
        incoming = tmp.newFolder("ftp");
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick a free port; the port actually used is read back from the
        // listener once the server has started.
        listenerFactory.setPort(0);
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("krant");
        user.setPassword("secret");
        user.setHomeDirectory(incoming.getPath());
        // Write permission lets the server carry out the renames duct makes after fetching.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        users.save(user);
        FtpServerFactory serverFactory = new FtpServerFactory();
        serverFactory.addListener("default", listenerFactory.createListener());
        serverFactory.setUserManager(users);
        server = serverFactory.createServer();
        server.start();
        Listener listener = serverFactory.getListener("default");

        state("origineel", true, false, 1);
        // The rule has no input state: its files come from the FTP dataset ds and enter as
        // origineel.
        rule("/krant", null, "origineel", "krantftp:ds");
        // The Java literal \\\\. becomes \\. in the file, which the properties format reads as \.
        // so both regexes match a literal dot: names ending in .xml are selected and their .xml
        // suffix is replaced by .done.
        datasetProps = "port=" + listener.getPort() + "\nuser=krant\npassword=secret\nremoteDirectory=/\n"
                + "remoteFileSelectionRegex=.*\\\\.xml\nremoteFileRenameReplacementRegex=\\\\.xml$\n"
                + "remoteFileRenameReplacementString=.done\ninitialState=origineel\n";
        // host is kept out of datasetProps so that the end of the test can rewrite the file
        // without it.
        write(new File(configDir, "krantftp/ds.properties"), "host=127.0.0.1\n" + datasetProps);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void importFromFtp() throws Exception {
        // The # in the name and the file in a subdir test name mapping: in duct, # becomes - and
        // the subdir name is joined to the file name with _.
        write(new File(incoming, "a#1.xml"), "<a/>");
        write(new File(incoming, "skip.txt"), "no");
        write(new File(incoming, "20240101/b.xml"), "<b/>");
        ok("mkdir", "/krant");

        Result r = ok("-v", "/krant@origineel");
        assertTrue(r.out, r.out.contains("Renamed remote file a#1.xml to a-1.xml"));
        assertTrue(r.out, r.out.contains("Skipping remote file: skip.txt"));
        assertEquals("/krant/20240101_b.xml@origineel\n/krant/a-1.xml@origineel\n", ok("find", "/").out);
        assertEquals("<a/>", contents("a-1.xml", "origineel"));
        String[] remote = incoming.list();
        Arrays.sort(remote);
        // On the server each fetched file now ends in .done: a#1 keeps its #, the subdir file now
        // sits at the top level under its joined name, and skip.txt is untouched.
        assertEquals(Arrays.asList("20240101_b.done", "a#1.done", "skip.txt"), Arrays.asList(remote));
        // The timestamp file in the log dir records the last success, which the second run
        // reports.
        assertTrue(new File(logDir, "ds-timestamp.properties").exists());

        r = ok("-v", "/krant@origineel");
        // Nothing is new, because every .xml was renamed to .done, and a last success from the
        // same day is not flagged as too long ago.
        assertTrue(r.out, r.out.contains("Number of files transferred: 0"));
        assertTrue(r.out, r.out.contains("Date last success (yyyy-mm-dd): "));
        assertFalse(r.err, r.err.contains("LAST_SUCCESS_TOO_LONG_AGO"));

        write(new File(configDir, "krantftp/ds.properties"), datasetProps);
        r = duct(null, "rules");
        assertEquals(1, r.exit);
        // Even the rules command fails once the dataset has no host attribute.
        assertTrue(r.err, r.err.contains("Attribute \"host\" ontbreekt"));
    }
}
