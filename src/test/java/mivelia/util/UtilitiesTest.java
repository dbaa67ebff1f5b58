/*
 * Checks the password generator against settings parsed from a brace expression of five numbers,
 * as the command line passes them, and from a key=value settings file. Each generated password is
 * checked for its total length and counted per character class against the minimums. Malformed or
 * impossible settings must give null rather than a password.
 */
package mivelia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mivelia.crypto.Hut8;

/** Password generation from --genpass-param expressions and settings files. */
class UtilitiesTest {
    static final Hut8 CRYPTO = Hut8.createCryptoProvider(null);

    @TempDir
    static Path dir;

    private static int count(String s, String chars) {
        // Counts the characters of s that appear anywhere in chars.
        return (int) s.chars().filter(c -> chars.indexOf(c) >= 0).count();
    }

    /**
     * The character classes used for the counts; SPECIAL holds the printable ASCII punctuation.
     */
    private static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ", LOWER = "abcdefghijklmnopqrstuvwxyz",
            DIGITS = "0123456789", SPECIAL = "!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~";

    @Test
    void generatedPasswordsMeetTheExpressionAndItsMinimums() throws Exception {
        // as CommandLineMode.getPassGenSettings and doGenPass use them
        PasswordGenerator g = new PasswordGenerator(PassGenSettings.fromExpression("{20,3,4,2,5}"), CRYPTO);
        // 100 runs, since a single password could meet the minimums by chance.
        for (int i = 0; i < 100; ++i) {
            String p = g.generate().asString();
            assertEquals(20, p.length(), p);
            assertTrue(count(p, UPPER) >= 3 && count(p, LOWER) >= 4 && count(p, SPECIAL) >= 2 && count(p, DIGITS) >= 5, p);
        }
        // Spaces inside the braces are accepted, and a zero minimum for upper case and special
        // characters leaves those classes out entirely.
        String noUpperNoSpecial = new PasswordGenerator(PassGenSettings.fromExpression("{ 12, 0, 6, 0, 3 }"), CRYPTO).generate().asString();
        assertEquals(0, count(noUpperNoSpecial, UPPER + SPECIAL), noUpperNoSpecial);
        // --genpass-param=FILE
        Path conf = Files.write(dir.resolve("passgen.conf"),
                "total=9\nminUpper=0\nminLower=0\nminSpecial=0\nminDigits=9\n".getBytes(StandardCharsets.US_ASCII));
        // Nine digits required of nine characters leaves room for nothing else.
        String digits = new PasswordGenerator(PassGenSettings.getSettings(conf), CRYPTO).generate().asString();
        assertTrue(digits.matches("[0-9]{9}"), digits);

        // Four numbers, or a value that is not a number, is not a valid expression.
        assertNull(PassGenSettings.fromExpression("{12,2,2,1}"));
        assertNull(PassGenSettings.fromExpression("{12,2,x,1,1}"));
        // The minimums add up to 8, more than the total of 6, so no password can exist; generate
        // must give up with null within 10 seconds.
        PasswordGenerator tooMany = new PasswordGenerator(PassGenSettings.fromExpression("{6,2,2,2,2}"), CRYPTO);
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertNull(tooMany.generate()));
    }
}
