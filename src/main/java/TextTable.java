/*
 * Loads a text resource whole into rawData and splits it into lines of 16-bit little-endian
 * characters, one line per CR LF pair. Text after the last CR LF is not stored in lines.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class TextTable {

    String[] lines;
    byte[] rawData;

    public final void loadText(final String filename) {
        try {
            final InputStream in = getClass().getResourceAsStream("/" + filename);
            final ByteArrayOutputStream output = new ByteArrayOutputStream(1024);
            int read = 0;
            final byte[] buffer = new byte[128];
            while ((read = in.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            rawData = output.toByteArray();
            in.close();
            output.close();
        } catch (Exception e) {
        }
        
        // If reading failed while rawData is still null, n stays 0 and lines is empty. A CR counts
        // only when the byte two places on is LF, as in a CR LF pair of 16-bit characters.
        short n = 0;
        for (int i = 0; rawData != null && i < rawData.length; ++i) {
            if (rawData[i] == 13 && rawData[i + 2] == 10) {
                ++n;
            }
        }
        
        lines = new String[n];
        short lineIndex = 0;
        if (rawData != null) {
            final int length = rawData.length;
            StringBuffer sb = new StringBuffer("");
            // UTF-16LE text after a 2-byte marker, one line per CR LF
            for (int i = 2; i < length; i += 2) {
                if (rawData[i] == 13 && rawData[i + 1] == 0) {
                    lines[lineIndex++] = sb.toString();
                    sb = new StringBuffer("");
                    // Together with the loop's own step this skips the LF after the CR.
                    i += 2;
                } else {
                    // Low byte first: 0x41 then 0x00 give the character 0x0041.
                    sb.append((char) ((rawData[i] & 0xFF) + ((rawData[i + 1] & 0xFF) << 8)));
                }
            }
        }
    }
}
