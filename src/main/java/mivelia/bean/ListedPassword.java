/*
 * Wraps a Pass so it can be shown in a list without printing the whole passphrase.
 */
package mivelia.bean;

import mivelia.util.Pass;

public class ListedPassword {
    private Pass passphrase = null;

    public ListedPassword(Pass passphrase) {
        this.passphrase = passphrase;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // Only the first and last characters appear: "secret" becomes Passphrase(s***t), "x" gives
        // Passphrase(x***), and an empty one gives Passphrase(***).
        char[] pass = this.passphrase.asCharArray();
        sb.append("Passphrase(");
        if (pass.length > 0) {
            sb.append(pass[0]);
        }
        sb.append("***");
        if (pass.length > 1) {
            sb.append(pass[pass.length - 1]);
        }
        sb.append(")");
        return sb.toString();
    }

    public Pass getPassphrase() {
        return this.passphrase;
    }
}
