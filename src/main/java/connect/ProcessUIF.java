/*
 * Helpers for the binary replies: uppercase hex text for request parameters, Base64 text to byte
 * values, and little-endian integers read from those values.
 */
package connect;

public class ProcessUIF
{
    public String decToHex(int val)
    {
        String hex = "", base16 = "0123456789ABCDEF";

        // Stellen von rechts nach links auffuellen
        do
        {
            // Lowest four bits first, prepended, e.g. 255 gives "FF" and 0 gives "0"; a negative
            // value stops after one digit.
            hex = base16.charAt(val & 0xf) + hex;
            val >>= 4;
        }
        while(val > 0);

        return hex;
    }

    public int[] convertToByte(String b64)
    {
        int[] bytes = new int[(b64.length() / 4) * 3];
        int val = 0, pos;

        for(int i = 0; i < b64.length(); i++)
        {
            // Position des Zeichens in Base64-Tabelle holen (Reihenfolge hier beachten!)
            pos = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".indexOf(b64.charAt(i));
            // Characters outside the table, such as '=' padding, count as 0.
            val |= pos == -1 ? 0 : pos;

            if(i % 4 == 3)
            {
                // nach vier Rotationen auswerten
                bytes[(i / 4) * 3] = (val & 0x00FF0000) >> 16;
                bytes[(i / 4) * 3 + 1] = (val & 0x0000FF00) >> 8;
                bytes[(i / 4) * 3 + 2] = val & 0x000000FF;
                val = 0;
            }
            else val <<= 6;
        }

        return bytes;
    }

    public int readNBytes(int[] data, int pos, int n)
    {
        int iValue = 0;
        for(int i = 0; i < n; i++)
            iValue |= data[pos++] << (i * 8);

        return iValue;
    }
}
