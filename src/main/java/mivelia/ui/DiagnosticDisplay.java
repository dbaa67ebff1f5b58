/*
 * Collects diagnostic messages grouped under headings and turns them into one HTML message dialog.
 * Callers add errors, warnings or messages under their own keys, and may set notes to show before
 * and after the lists and a JOptionPane message type. They then call prep, which writes the HTML
 * into the pane, drops the collected messages and returns a sized dialog centred on the parent.
 */
package mivelia.ui;

import mivelia.Log;
import mivelia.ui.bits.WzdHTMLPane;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.slf4j.Logger;

public class DiagnosticDisplay
{
    public static final String      ERROR_HEADER   = "Errors";
    public static final String      WARNING_HEADER = "Warnings";

    private static final Logger     LOGGER         = Log.getFor(DiagnosticDisplay.class);


    private WzdHTMLPane             htmlpane;
    /**
     * Maps each heading to its messages in insertion order, and the empty string holds messages
     * with no heading. prep sets this map to null, so every add call must come before prep, and
     * prep can run only once per instance.
     */
    private Map<String, List<String>> diags        = null;
    private String                  preNote, postNote;
    private int                     messageType;

    public DiagnosticDisplay()
    {
        super();
        htmlpane = new WzdHTMLPane();
        htmlpane.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));

        diags = new HashMap<>();
        postNote = null;
        preNote = null;
        messageType = JOptionPane.INFORMATION_MESSAGE;
    }

    public String addError(String info)
    {
        return addDiagnostic(ERROR_HEADER, info);
    }

    public void addErrors(Collection<String> infos)
    {
        addDiagnostics(ERROR_HEADER, infos);
    }

    public String addWarning(String info)
    {
        return addDiagnostic(WARNING_HEADER, info);
    }

    public void addWarnings(Collection<String> infos)
    {
        addDiagnostics(WARNING_HEADER, infos);
    }

    public String addDiagnostic(String key, String info)
    {
        // Null, empty and the literal text "null" are dropped and reported by returning the empty
        // string; any other message is stored and returned as given.
        if (info == null || info.isEmpty() || info.equals("null")) return "";

        // A null key is stored as the empty key, which prep renders without a heading.
        if (key == null) key = "";
        List<String> list = diags.get(key);
        if (list == null)
        {
            list = new LinkedList<>();
            diags.put(key, list);
        }

        list.add(info);
        return info;
    }

    public void addDiagnostics(String key, Collection<String> infos)
    {
        // Unlike addDiagnostic, this does not filter entries one by one, so null or empty strings
        // inside the collection are kept.
        if (infos == null || infos.size() == 0) return;

        if (key == null) key = "";
        List<String> list = diags.get(key);
        if (list == null)
        {
            list = new LinkedList<>();
            diags.put(key, list);
        }

        list.addAll(infos);
    }

    public void setMessageType(int messageType)
    {
        switch (messageType)
        {
            case JOptionPane.ERROR_MESSAGE:
            case JOptionPane.INFORMATION_MESSAGE:
            case JOptionPane.WARNING_MESSAGE:
            case JOptionPane.QUESTION_MESSAGE:
            case JOptionPane.PLAIN_MESSAGE:
                this.messageType = messageType;
                break;
            default:
                // Any other code is logged and ignored, which leaves the earlier type in place
                // (information by default).
                LOGGER.error("Unknown message type code {}", messageType);
        }
    }

    public void setPreDiagnosticNote(String note)
    {
        this.preNote = note;
    }

    public void setPostDiagnosticNote(String note)
    {
        this.postNote = note;
    }

    public WzdHTMLPane getDisplayPane()
    {
        return htmlpane;
    }

    public JDialog prep(Component parent, String title)
    {
        if (title == null) title = "Encryption Wizard";

        // Condense our diag data, so we know something about what we're about
        // to spew out at the user

        Map<String, StringBuilder> lists = new HashMap<>();
        for (Entry<String, List<String>> entry : diags.entrySet())
        {
            String key = entry.getKey();
            assert key != null;
            List<String> val = entry.getValue();
            if (val == null || val.isEmpty()) continue;

            StringBuilder bldr = new StringBuilder();
            // Messages under the empty key form a bare bullet list, while any other key gets a red
            // heading followed by its list.
            if (key.isEmpty())
            {
                bldr.append("<ul>");
            }
            else
            {
                bldr.append("<br><font color=red>").append(key).append(":</font><ul>");
            }
            for (String s : val)
                bldr.append("<li>").append(s).append("</li>\n");
            bldr.append("</ul>");
            lists.put(key, bldr);
        }

        // Let's make use of our new diag presentation strings...!
        diags = null;

        final int THRESHOLD = 250;
        StringBuilder sb = new StringBuilder(500);
        sb.append("<html><body>");
        if (preNote != null && !preNote.isEmpty()) sb.append(preNote);

        // This is the length of the opening tags plus the pre-note, capped at 250; with no
        // pre-note it is 12, the length of the opening html and body tags.
        int len = Math.min(sb.length(), THRESHOLD);

        StringBuilder bldr;
        // Errors are placed first and warnings second, and the remaining keys follow in the map's
        // unspecified iteration order.
        if ((bldr = lists.remove(ERROR_HEADER)) != null)
        {
            sb.append(bldr);
        }

        if ((bldr = lists.remove(WARNING_HEADER)) != null)
        {
            sb.append(bldr);
        }

        for (Entry<String, StringBuilder> list : lists.entrySet())
            sb.append(list.getValue());
        lists = null;
        bldr = null;

        // This is true when any list was appended after the pre-note, or when the pre-note alone
        // passes 250 characters. The post-note is appended only afterwards, so it never affects
        // the dialog size.
        boolean isLarge = sb.length() > len;
        if (postNote != null && !postNote.isEmpty()) sb.append("<br>").append(postNote);

        htmlpane.setText(sb.append("</body></html>").toString());
        sb = null;

        // The first element of the array that the pane returns is used as the dialog.
        JDialog dlg = (JDialog) htmlpane.createSmarterDialog(parent, title, messageType,
            JOptionPane.DEFAULT_OPTION, null, null, -1, null)[0];

        Dimension dim = new Dimension();
        if (isLarge)
        {
            dim.width = 600;
            dim.height = 200;
        }
        else
        {
            dim.width = 350;
            dim.height = 80;
        }
        dlg.setSize(dim);

        dlg.setLocationRelativeTo(parent);
        return dlg;
    }
}
