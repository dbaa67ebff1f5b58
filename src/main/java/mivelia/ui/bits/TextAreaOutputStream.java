package mivelia.ui.bits;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * An output stream appending what is written to a text area, from any thread. Bytes are decoded
 * with the platform charset, as PrintStream and PrintWriter encode them; a character split across
 * writes is kept until its remaining bytes arrive.
 */
public class TextAreaOutputStream extends OutputStream
{
    private final JTextArea area;
    private final CharsetDecoder decoder = Charset.defaultCharset().newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);
    private byte[] pending = new byte[0];

    public TextAreaOutputStream(JTextArea area)
    {
        this.area = area;
    }

    @Override
    public void write(int b)
    {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public synchronized void write(byte[] b, int off, int len)
    {
        ByteBuffer in = ByteBuffer.allocate(pending.length + len);
        in.put(pending).put(b, off, len).flip();
        CharBuffer out = CharBuffer.allocate(in.remaining());
        decoder.decode(in, out, false);
        pending = new byte[in.remaining()];
        in.get(pending);
        out.flip();
        if (!out.hasRemaining()) return;

        final String text = out.toString();
        SwingUtilities.invokeLater(() ->
        {
            area.append(text);
            area.setCaretPosition(area.getDocument().getLength());
        });
    }
}
