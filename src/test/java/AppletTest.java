/*
 * Drives each applet through AppletPage against a Device on loopback and checks what it does by
 * waiting for lines on standard output: the scripts the applet evaluates on the page and the
 * requests the device prints, both collected by Printed. Most tests run once for WebIOApplet and
 * once for A. Every applet and device a test opens goes into the two lists, so the after-each step
 * can stop and close them. Printed is cleared before each test, so counts start at zero.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.applet.Applet;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JApplet;
import javax.swing.JLabel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The applets' jobs, each applet hosted as AppletPage hosts it, against the device stand-in; the
 * page's device number is 3.
 */
class AppletTest
{
    private final List<Applet> applets = new ArrayList<Applet>();
    private final List<Device> devices = new ArrayList<Device>();

    @BeforeEach
    void clear()
    {
        // Also the first use of Printed, whose static block only then starts capturing standard
        // output.
        Printed.clear();
    }

    @AfterEach
    void close() throws Exception
    {
        for(Applet applet : this.applets)
            applet.stop();
        for(Device device : this.devices)
            device.close();
    }

    private Device device(int port, String version, String... inputs) throws Exception
    {
        // Every device takes the password secret; port 0 lets the system pick a free port, read
        // back with getPort.
        Device device = new Device(port, version, "secret", inputs);
        this.devices.add(device);
        return device;
    }

    private Applet open(String applet, Device device, String... parameters) throws Exception
    {
        Applet opened = AppletPage.open(applet, "http://127.0.0.1:" + device.getPort() + "/", parameters);
        this.applets.add(opened);
        return opened;
    }

    private static String sensorChanged(int input, String value)
    {
        // Inputs count from 0 here, so sensorChanged(0, "21.5") is the first input, and the value
        // has a point where the device writes a comma.
        return "if(window.sensorChanged)sensorChanged(3, " + input + ", " + value + ");";
    }

    private static void awaitLabel(Applet applet, String text) throws InterruptedException
    {
        // Takes the label as the content pane's first component. Up to 100 checks 100 ms apart
        // give about ten seconds before the assertion reports the last text shown.
        JLabel label = (JLabel)((JApplet)applet).getContentPane().getComponent(0);
        for(int i = 0; i < 100 && !text.equals(label.getText()); i++)
            Thread.sleep(100);
        assertEquals(text, label.getText());
    }

    /** Waits for the version reply and gives the applet's getPortCount(). */
    private static Object awaitInputs(Applet applet) throws Exception
    {
        // Up to 100 polls 100 ms apart; a count still 0 is returned and fails the caller's
        // assertion.
        for(int i = 0; i < 100 && AppletPage.call(applet, "getPortCount").equals(0); i++)
            Thread.sleep(100);
        return AppletPage.call(applet, "getPortCount");
    }

    @ParameterizedTest
    @ValueSource(strings = { "WebIOApplet", "A" })
    void showsTheSensorsReadingAndPolls(String applet) throws Exception
    {
        Device device = this.device(0, "12.1", "21,5C", "19,0C");
        // sensor=1 selects the second input, 19,0C, which the label should show as 19,0 deg; at
        // pollingRate=500, three single requests fit within the ten-second wait.
        Applet opened = this.open(applet, device, "device=3", "sensor=1", "unit= deg", "pollingRate=500");

        awaitLabel(opened, "19,0 deg");
        Printed.await("request: version");
        Printed.await("request: single", 3);
    }

    @ParameterizedTest
    @ValueSource(strings = { "WebIOApplet", "A" })
    void doesNotPollWithSensorPollingOff(String applet) throws Exception
    {
        Device device = this.device(0, "12.1", "21,5C", "19,0C");
        this.open(applet, device, "sensorPolling=off", "pollingRate=500");

        Printed.await("request: version");
        // 1.5 s covers three 500 ms polling periods.
        Thread.sleep(1500);
        assertEquals(0, Printed.count("request: single"));
    }

    @ParameterizedTest
    @ValueSource(strings = { "WebIOApplet", "A" })
    void reportsChangedInputsOnly(String applet) throws Exception
    {
        Device device = this.device(0, "12.1", "21,5C", "----");
        this.open(applet, device, "device=3", "pollingRate=500");

        Printed.await(sensorChanged(0, "21.5"));
        // Device.set counts from 1, so this changes the second input, reported as input 1.
        device.set(2, "19,0C");
        Printed.await(sensorChanged(1, "19.0"));
        // Two more polls go by, and the unchanged 21.5 must still have been reported only once.
        Printed.await("request: single", Printed.count("request: single") + 2);
        assertEquals(1, Printed.count(sensorChanged(0, "21.5")));
    }

    @ParameterizedTest
    @ValueSource(strings = { "WebIOApplet", "A" })
    void countsTheModelsInputs(String applet) throws Exception
    {
        Applet opened = this.open(applet, this.device(0, "12.17", "21,5C", "40,0%", "1013hPa"));

        assertEquals(3, awaitInputs(opened));
    }

    @ParameterizedTest
    @ValueSource(strings = { "WebIOApplet", "A" })
    void keepsCurrentDataUntilThePageReadsIt(String applet) throws Exception
    {
        Applet opened = this.open(applet, this.device(0, "12.1", "21,5C", "-1,5C"), "device=3", "sensorPolling=off");

        // Mask 3 selects the first and second inputs, bits 0 and 1.
        AppletPage.call(opened, "sendCurrent 3");
        Printed.await("request: webio_data/1?code=1&mask=3&");
        Printed.await("if(window.dataReceived)dataReceived(3,3);");
        // Leaves time for the first exchange to end before the next call.
        Thread.sleep(1000);
        // Sent while the first reply is still unread; the last assertion checks that no mask=2
        // request ever went out.
        AppletPage.call(opened, "sendCurrent 2");
        AppletPage.call(opened, "getData");
        // The first reply's values in hundredths: 21,5C as 2150, -1,5C as -150.
        Printed.await("arrData = new Array();arrData[0] = new Array(2150,-150);");

        AppletPage.call(opened, "sendCurrent 1");
        Printed.await("if(window.dataReceived)dataReceived(3,1);");
        assertEquals(0, Printed.count("request: webio_data/1?code=1&mask=2&"));
    }

    @ParameterizedTest
    @ValueSource(strings = { "WebIOApplet", "A" })
    void asksForRecordedDataInHex(String applet) throws Exception
    {
        Device device = this.device(0, "12.1", "21,5C", "19,0C");
        // With the starting readings, the history now holds three records: 2150/1900, 2200/1900
        // and 2200/-150.
        device.set(1, "22,0C");
        device.set(2, "-1,5C");
        Applet opened = this.open(applet, device, "device=3", "sensorPolling=off");

        AppletPage.call(opened, "sendHistory 3 1 10 255 0");
        // Numbers go out in hex, 10 as A and 255 as FF; the device caps end at its last record, 2,
        // so records 1 and 2 come back.
        Printed.await("request: webio_data/2?code=1&mask=3&start=1&end=A&max=FF&opt=0&");
        Printed.await("if(window.dataReceived)dataReceived(3,3);");
        AppletPage.call(opened, "getData");
        Printed.await("arrData = new Array();arrData[0] = new Array(2200,1900);arrData[1] = new Array(2200,-150);");

        Thread.sleep(1000);
        // Start 5 lies past the three records, so the reply holds none.
        AppletPage.call(opened, "sendHistory 3 5 10 255 0");
        Printed.await("if(window.dataReceived)dataReceived(3,3);", 2);
        AppletPage.call(opened, "getData");
        // The first getData line carried two records, so the one bare empty array comes from this
        // getData.
        assertEquals(1, Printed.count("arrData = new Array();"));
    }

    @Test
    void webIOAppletAlertsWhenNoDataIsKept() throws Exception
    {
        Applet opened = this.open("WebIOApplet", this.device(0, "12.1", "21,5C", "19,0C"), "showErrors=on", "sensorPolling=off");

        // Nothing fetched yet: with showErrors=on the applet alerts once and still gives the page
        // an empty array.
        AppletPage.call(opened, "getData");
        assertEquals(1, Printed.count("alert(\"Web-IO Applet Error: Check parameters!\");"));
        assertEquals(1, Printed.count("arrData = new Array();"));
    }

    @Test
    void aReportsOnAndOffAsOneAndZero() throws Exception
    {
        Device device = this.device(0, "12.14", "ON", "OFF");
        this.open("A", device, "device=3", "pollingRate=500");

        // ON reads as 1, OFF as 0.
        Printed.await(sensorChanged(0, "1.0"));
        Printed.await(sensorChanged(1, "0.0"));
        device.set(1, "OFF");
        Printed.await(sensorChanged(0, "0.0"));
    }

    @Test
    void aSetsTheDevicesOutputsWithItsPassword() throws Exception
    {
        Applet opened = this.open("A", this.device(0, "12.27", "4,0mA", "8,0mA"), "device=3", "sensorPolling=off");
        assertEquals(2, awaitInputs(opened));

        // Output 3 lies past the two ports counted above; the final assertion checks that no
        // request for it went out.
        AppletPage.call(opened, "outputAccess 3 1");
        AppletPage.call(opened, "setPassword secret");
        AppletPage.call(opened, "outputAccess 1 5.5");
        // The device accepts secret and replies 5,5, which comes back as a change of port 1 and as
        // the label's text.
        Printed.await("request: outputaccess1?PW=secret&State=5.5&");
        Printed.await(sensorChanged(1, "5.5"));
        awaitLabel(opened, "5,5");

        // Six copies make 36 characters; only the first 31 are sent, the device rejects them, and
        // output 2 stays 0,0.
        String tooLong = "secret".repeat(6);
        AppletPage.call(opened, "setPassword " + tooLong);
        AppletPage.call(opened, "outputAccess 2 7.5");
        Printed.await("request: outputaccess2?PW=" + tooLong.substring(0, 31) + "&State=7.5&");
        Printed.await(sensorChanged(2, "0.0"));

        // The word null passes null: the request carries an empty password, the device keeps 5,5,
        // and 5.5 is reported a second time.
        AppletPage.call(opened, "setPassword null");
        AppletPage.call(opened, "outputAccess 1 1");
        Printed.await("request: outputaccess1?PW=&State=1.0&");
        Printed.await(sensorChanged(1, "5.5"), 2);
        assertEquals(0, Printed.count("request: outputaccess3?PW=&State=1.0&"));
    }

    @Test
    void aKeepsTheInputsLastValuesApartFromAnOutputReply() throws Exception
    {
        Applet opened = this.open("A", this.device(0, "12.27", "8,0mA", "8,0mA"), "device=3", "pollingRate=500");
        Printed.await(sensorChanged(0, "8.0"));

        // With no password set, output 1 stays 0 and the reply reports 0.0 for port 1.
        AppletPage.call(opened, "outputAccess 1 4");
        Printed.await(sensorChanged(1, "0.0"));
        Printed.await("request: single", Printed.count("request: single") + 2);
        // Two polls later input 0 has still been reported once, so the output reply did not
        // disturb the values kept for the inputs.
        assertEquals(1, Printed.count(sensorChanged(0, "8.0")));
    }

    @ParameterizedTest
    @ValueSource(strings = { "WebIOApplet", "A" })
    void alertsConnectionErrorsWhenAsked(String applet) throws Exception
    {
        // The reserved .invalid domain never resolves; only the showErrors=on applet alerts, and
        // it has done so by the time open returns.
        this.applets.add(AppletPage.open(applet, "http://nosuchhost.invalid/", "showErrors=off"));
        this.applets.add(AppletPage.open(applet, "http://nosuchhost.invalid/", "showErrors=on"));
        assertEquals(1, Printed.count("alert(\"Web-IO Applet Error: Unknown host\");"));

        int port;
        // Binding port 0 and closing at once yields a port that nothing listens on.
        try(ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        // open runs on its own thread because it is expected not to return while connecting fails;
        // the device started below lets it finish, and join waits for that.
        Thread starting = new Thread(() -> assertDoesNotThrow(() ->
                this.applets.add(AppletPage.open(applet, "http://127.0.0.1:" + port + "/", "showErrors=on"))));
        starting.start();
        Printed.await("alert(\"Web-IO Applet Error: Connecting failed\");", 1, 60);

        this.device(port, "12.1", "21,5C", "19,0C");
        starting.join();
    }

    @ParameterizedTest
    @ValueSource(strings = { "WebIOApplet", "A" })
    void reconnectsAfterADropAndStops(String applet) throws Exception
    {
        Device device = this.device(0, "12.1", "21,5C", "19,0C");
        Applet opened = this.open(applet, device, "pollingRate=500");
        Printed.await("request: single");

        device.close();
        Thread.sleep(1000);
        // Clearing first means the next wait counts only requests to the new device, which shows
        // the applet reconnected.
        Printed.clear();
        this.device(device.getPort(), "12.1", "21,5C", "19,0C");
        Printed.await("request: single");

        opened.stop();
        Printed.await("connection closed");
        int polls = Printed.count("request: single");
        Thread.sleep(1500);
        // No poll reached the device in the 1.5 s after stop.
        assertEquals(polls, Printed.count("request: single"));
        // Already stopped, so the after-each step must not stop it again.
        this.applets.remove(opened);
    }
}
