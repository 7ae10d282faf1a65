/*
 * Maps the version text a device reports to its channel type, input and output counts, article
 * number and label. The connector's reading thread calls getInfo for a reply containing '|', and
 * the applet then sizes its per-channel arrays and checks its sensor index against the input
 * count. A number with no case yields an undefined type, zero counts and null texts.
 */
package connect;

/**
 * Empfängt über seine getInfo-Methode Informationen zur Festlegung des Geräte-
 * Modells und liefert daraufhin das eingebundene DeviceInfo-Objekt
 */
public class DeviceLibrary
{
    /**
     * @param version Version des ausgelesenen Web-IO-Devices;
     * @return Device-Info-Objekt mit Geräteeigenschaften;
     */
    public DeviceInfo getInfo(String version)
    {
        // Defaults kept for an unmatched number; with 0 inputs the applet resets its sensor index
        // to 0 and gets an empty previous array.
        int dvcType = DeviceInfo.DEVICE_UNDEFINED;
        int inputs = 0, outputs = 0;
        String ean = null, name = null;
        // Takes the text before the first space; a version without a space makes substring throw
        // StringIndexOutOfBoundsException. It is compared as text, since the part after the point
        // counts on as a whole number: "12.10" follows "12.9" and is not "12.1".
        String number = version.substring(0, version.indexOf(" "));

        // Matching is exact text. Digital cases give equal input and output counts except 12.18;
        // analog cases have no outputs except 12.27 and 12.28, with 2 each.
        if(number.equals("12.0"))
        {
            dvcType = DeviceInfo.DEVICE_ANALOG;
            // Eight inputs give the applet eight previous slots and allowed sensor values 0 to 7.
            inputs = 8;
            ean = "#57604";
            name = "Web-IO 8x Thermometer";
        }
        else if(number.equals("12.1"))
        {
            dvcType = DeviceInfo.DEVICE_ANALOG;
            inputs = 2;
            ean = "#57603";
            name = "Web-IO 2x Thermometer";
        }
        else if(number.equals("12.2"))
        {
            dvcType = DeviceInfo.DEVICE_ANALOG;
            inputs = 1;
            ean = "#57601";
            name = "Web-IO 1x Thermometer";
        }
        else if(number.equals("12.3"))
        {
            dvcType = DeviceInfo.DEVICE_DIGITAL;
            // Chained assignment sets both counts to 12.
            inputs = outputs = 12;
            ean = "#57630/1";
            name = "Web-IO Digital 12x12";
        }
        else if(number.equals("12.4"))
        {
            dvcType = DeviceInfo.DEVICE_DIGITAL;
            inputs = outputs = 24;
            ean = "#57632";
            name = "Web-IO Digital 24x24";
        }
        else if(number.equals("12.5"))
        {
            dvcType = DeviceInfo.DEVICE_ANALOG;
            inputs = 8;
            ean = "#57608";
            name = "Web-Thermograph 8x";
        }

        // All numbers compared are distinct, so at most one case across both chains assigns
        // values.
        if(number.equals("12.6"))
        {
            dvcType = DeviceInfo.DEVICE_ANALOG;
            inputs = 2;
            ean = "#57607";
            name = "Web-Thermograph 2x";
        }
        else if(number.equals("12.7"))
        {
            dvcType = DeviceInfo.DEVICE_ANALOG;
            inputs = 1;
            ean = "#57605";
            name = "Web-Thermograph 1x";
        }
        else if(number.equals("12.8"))
        {
            dvcType = DeviceInfo.DEVICE_ANALOG;
            inputs = 2;
            ean = "#57606";
            name = "Web-Thermo-Hygrograph";
        }
        else if(number.equals("12.9"))
        {
            // Same counts as 12.3; only the article number and label differ.
            dvcType = DeviceInfo.DEVICE_DIGITAL;
            inputs = outputs = 12;
            ean = "#57730/1";
            name = "Web-IO Digital 12x12 Dial";
        }
        else if(number.equals("12.11"))
        {
            dvcType = DeviceInfo.DEVICE_ANALOG;
            inputs = 2;
            ean = "#57641";
            name = "Web-IO Analog-In 0..20mA/ 0..10V";
        }
        else if(number.equals("12.12"))
        {
            dvcType = DeviceInfo.DEVICE_ANALOG;
            inputs = 2;
            ean = "#57642";
            name = "Web-IO Analog-In 2x 0..20mA";
        }
        else if(number.equals("12.13"))
        {
            dvcType = DeviceInfo.DEVICE_ANALOG;
            inputs = 2;
            ean = "#57643";
            name = "Web-IO Analog-In 2x 0..10V";
        }
        else if(number.equals("12.14"))
        {
            // Smallest digital case: the applet's outputAccess accepts outputs 1 and 2.
            dvcType = DeviceInfo.DEVICE_DIGITAL;
            inputs = outputs = 2;
            ean = "#57633";
            name = "Web-IO Digital 2x2";
        }
        else if(number.equals("12.15"))
        {
            dvcType = DeviceInfo.DEVICE_ANALOG;
            inputs = 1;
            ean = "#57610";
            name = "Web-Thermograph PT100/PT1000";
        }
        else if(number.equals("12.16"))
        {
            dvcType = DeviceInfo.DEVICE_ANALOG;
            inputs = 1;
            ean = "#57609";
            name = "Web-Thermograph NTC";
        }
        else if(number.equals("12.17"))
        {
            // Three analog inputs, so a sensor parameter of 3 or more is reset to 0 by the applet.
            dvcType = DeviceInfo.DEVICE_ANALOG;
            inputs = 3;
            ean = "#57612";
            name = "Web-Thermo-Hygrobarograph";
        }
        else if(number.equals("12.18"))
        {
            dvcType = DeviceInfo.DEVICE_DIGITAL;
            // 12 inputs but 6 outputs, so the applet's outputAccess accepts only 1 to 6.
            inputs = 12;
            outputs = 6;
            ean = "#57634";
            name = "Web-IO Digital 12xI 6x0";
        }
        else if(number.equals("12.22"))
        {
            dvcType = DeviceInfo.DEVICE_ANALOG;
            inputs = 2;
            ean = "#57616";
            name = "Web-Thermograph Relais";
        }
        else if(number.equals("12.27"))
        {
            // With 2 outputs, the applet's previous array gets 4 slots, inputs first.
            dvcType = DeviceInfo.DEVICE_ANALOG;
            inputs = 2;
            outputs = 2;
            ean = "#57661";
            name = "Web-IO Analog-In/Out 2x 0..20mA PoE";
        }
        else if(number.equals("12.28"))
        {
            dvcType = DeviceInfo.DEVICE_ANALOG;
            inputs = 2;
            outputs = 2;
            ean = "#57662";
            name = "Web-IO Analog-In/Out 2x 0..10V PoE";
        }

        // A new object per call; nothing is cached between versions.
        return new DeviceInfo(dvcType, inputs, outputs, ean, name);
    }
}
