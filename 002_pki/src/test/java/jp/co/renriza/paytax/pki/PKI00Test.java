/*
 * Runs a four-command PKI00 session on the JPKI card and checks how the handle line follows the
 * mode argument. Mode 2 acquires and keeps a handle, 0 reuses it, 2 again replaces it with a new
 * one, and 1 signs and frees it, which ends the loop. Afterwards a further release of each handle
 * must fail with -4, showing both were already released.
 */
package jp.co.renriza.paytax.pki;

import static jp.co.renriza.paytax.pki.TestFiles.*;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A PKI00 session that keeps the JPKI card's handle from one command to the next, then frees it. */
public class PKI00Test {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void keepsTheHandleBetweenCommandsThenFreesIt() throws Exception {
        PKI00Session pki00 = new PKI00Session(tmp.getRoot());
        // The first %s is the output file name and the second is the mode.
        String sign = "jp.co.renriza.paytax.pki.PKI01_00," + FORM + "," + tmp.getRoot() + "/%s,X,Data1,SIG1," + SCHEMA + ",%s";

        String[] first = pki00.send("jp.co.renriza.paytax.pki.PKI11_00," + tmp.getRoot() + "/cert.csv,X,2").split("\r?\n");
        assertEquals(OK, first[0]);
        assertEquals("keep", first[2]);
        String handle = first[1];
        assertFalse("1,0".equals(handle));

        assertArrayEquals(new String[] {OK, handle, "keep"}, pki00.send(String.format(sign, "a.xml", "0")).split("\r?\n"));
        String[] renewed = pki00.send(String.format(sign, "b.xml", "2")).split("\r?\n");
        // Mode 2 with a handle already held gives a new handle, different from both the old one
        // and 1,0.
        assertFalse(handle.equals(renewed[1]) || "1,0".equals(renewed[1]));
        assertArrayEquals(new String[] {OK, "1,0", "free"}, pki00.send(String.format(sign, "c.xml", "1")).split("\r?\n"));
        pki00.thread.join(5000);
        assertFalse(pki00.thread.isAlive());
        assertTrue(verifies(new File(tmp.getRoot(), "a.xml")));
        assertTrue(verifies(new File(tmp.getRoot(), "c.xml")));

        // the first handle was released before the second was acquired, the second by the last command
        PKI01_01 released = new PKI01_01();
        // substring(2) drops the two leading characters of the handle line to leave the number.
        released.release(Integer.parseInt(handle.substring(2)));
        assertEquals(-4, released.getResult());
        released.release(Integer.parseInt(renewed[1].substring(2)));
        assertEquals(-4, released.getResult());
    }
}
