package mivelia.wizard;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;


/** {@code --smart FILE}: the window opens and goes straight into the job the inputs call for. */
@Timeout(120)
class SmartIT {
    @Test
    void smartEncryptsAPlainFile() {
        Path f = MainWin.write(MainWin.dir("smart/data").resolve("s.txt"), "smart\n");
        MainWin.start("smart", "--smart", f.toString());
        TransformIT.encryptionKeys();
        TransformIT.result("Success", "File(s) encrypted successfully.");
        assertTrue(Files.isRegularFile(f.resolveSibling("s.txt.wzd")));
        MainWin.waitNames("s.txt.wzd");
    }
}
