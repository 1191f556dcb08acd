/*
 * Drives PKI00 through PKI00Session, which runs it on its own thread and feeds it through a
 * command file. The tests check that a failing command ends the loop: the result carries the
 * error, and the thread exits within five seconds. The last test checks that a fresh PKIBOOT.tmp
 * flag in the folder stops PKI00 before it writes any result.
 */
package jp.co.renriza.paytax.pki;

import static jp.co.renriza.paytax.pki.TestFiles.*;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A command that fails ends the PKI00 loop with its error result. */
public class PKI00ErrorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aFailedCommandEndsTheLoop() throws Exception {
        PKI00Session pki00 = new PKI00Session(tmp.getRoot());
        String[] result = pki00.send("jp.co.renriza.paytax.pki.PKI01_00,no-such.xml," + tmp.getRoot()
            + "/a.xml,X,Data1,SIG1," + SCHEMA + ",0").split("\r?\n");
        assertTrue(result[0].startsWith("-1,-1,\"DOC_READ_ERROR\""));
        // The closing line still reads keep, even though the loop then ends.
        assertEquals("keep", result[2]);
        pki00.thread.join(5000);
        assertFalse(pki00.thread.isAlive());
    }

    @Test
    public void aModeThatIsNotANumberEndsTheLoopWithItsError() throws Exception {
        PKI00Session pki00 = new PKI00Session(tmp.getRoot());
        // A mode of "two" is not a number, so the command fails with -1,-255 and the loop stops.
        String[] result = pki00.send("jp.co.renriza.paytax.pki.PKI11_00," + tmp.getRoot() + "/cert.csv,X,two")
            .split("\r?\n");
        assertTrue(result[0].startsWith("-1,-255,"));
        pki00.thread.join(5000);
        assertFalse(pki00.thread.isAlive());
    }

    @Test
    public void doesNotStartWhileAnotherInstancesFlagIsFresh() throws Exception {
        File flag = new File(tmp.getRoot().getPath() + "\\PKIBOOT.tmp");
        flag.createNewFile();
        try {
            PKI00.main(new String[] {new File(tmp.getRoot(), "command.txt").getPath(),
                new File(tmp.getRoot(), "result.txt").getPath()});
        } finally {
            flag.delete();
        }
        // With the flag fresh, PKI00 returns without creating the result file.
        assertFalse(new File(tmp.getRoot(), "result.txt").exists());
    }
}
