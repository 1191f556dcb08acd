package jp.co.renriza.paytax.pki;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** PKI00 running in a thread of its own, driven through its command file as the calling application does. */
final class PKI00Session {
    final File dir;
    final File result;
    private final File command;
    final Thread thread;

    PKI00Session(File dir) {
        this.dir = dir;
        this.command = new File(dir, "command.txt");
        this.result = new File(dir, "result.txt");
        thread = new Thread() {
            public void run() {
                try {
                    PKI00.main(new String[] {command.getPath(), result.getPath()});
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        thread.start();
    }

    /** Writes the command and its end line at once, and waits for the result PKI00 closes with keep or free. */
    String send(String line) throws Exception {
        result.delete();
        File part = new File(dir, "command.tmp");
        Files.write(part.toPath(), (line + "\nend\n").getBytes(Charset.defaultCharset()));
        Files.move(part.toPath(), command.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        for (int i = 0; i < 300; i++) {
            Thread.sleep(100);
            if (result.exists()) {
                String text = TestFiles.text(result, "MS932");
                if (text.endsWith("keep") || text.endsWith("free")) {
                    return text;
                }
            }
        }
        throw new AssertionError("no result for " + line);
    }
}
