/*
 * Stand-in for the networked I/O device that serves the applets' page; not the device itself. It
 * listens on loopback and answers the requests of package connect from its own state: the model's
 * version number, its inputs (as the device writes them, such as 21,5C, ON or ----), its outputs,
 * and a history of all inputs, recorded at start and on each change. Each reply is text, one byte
 * per character (ISO-8859-1), followed by one zero byte; binary blocks go out Base64-encoded. It
 * prints each request it receives.
 *
 *   java [-Dpassword=<pw>] -cp target/classes Device <port, 0 for a free one> <version> <input 1> ...
 *
 * Each line on standard input sets one input: "<input, from 1> <value>", such as "2 23,0C".
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Device
{
    private static final String NAME = "Device";
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(,\\d+)?");

    private final ServerSocket server;
    private final List<Socket> clients = new Vector<Socket>();
    private final String version;
    private final String password;
    private final String[] inputs;
    private final Map<Integer, Double> outputs = new HashMap<Integer, Double>();
    private final List<int[]> history = new ArrayList<int[]>();

    public Device(int port, String version, String password, String... inputs) throws IOException
    {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.version = version;
        this.password = password;
        this.inputs = inputs.clone();
        this.history.add(this.readings());
        new Thread(this::accept).start();
    }

    public static void main(String[] args) throws IOException
    {
        Device device = new Device(Integer.parseInt(args[0]), args[1], System.getProperty("password", ""),
                Arrays.copyOfRange(args, 2, args.length));
        System.out.println("listening on port " + device.getPort());

        BufferedReader lines = new BufferedReader(new InputStreamReader(System.in));
        for(String line; (line = lines.readLine()) != null; )
        {
            String[] words = line.trim().split("\\s+", 2);
            if(words.length == 2)
                device.set(Integer.parseInt(words[0]), words[1]);
        }
    }

    public int getPort()
    {
        return this.server.getLocalPort();
    }

    public synchronized void set(int input, String value)
    {
        this.inputs[input - 1] = value;
        this.history.add(this.readings());
    }

    /**
     * Stops listening and drops every open connection.
     */
    public void close() throws IOException
    {
        this.server.close();
        for(Socket client : this.clients.toArray(new Socket[0]))
            client.close();
    }

    private void accept()
    {
        try
        {
            while(true)
            {
                Socket client = this.server.accept();
                this.clients.add(client);
                new Thread(() -> this.serve(client)).start();
            }
        }
        catch(IOException exc) {}
    }

    /**
     * Two requests can arrive in one read, so the text read is split at each "GET /". The
     * connection stays open across text commands and closes after a binary block.
     */
    private void serve(Socket client)
    {
        try(client)
        {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            byte[] buffer = new byte[4096];
            for(int n; (n = in.read(buffer)) != -1; )
            {
                for(String command : new String(buffer, 0, n).split("GET /"))
                {
                    if(command.isEmpty())
                        continue;
                    System.out.println("request: " + command);
                    String reply = this.answer(command);
                    if(reply == null)
                        continue;
                    out.write((reply + "\0").getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                    if(command.startsWith("webio_data"))
                        return;
                }
            }
        }
        catch(IOException exc) {}
        finally
        {
            this.clients.remove(client);
            System.out.println("connection closed");
        }
    }

    private synchronized String answer(String command)
    {
        if(command.equals("version"))
            return this.version + " " + NAME + "|" + this.inputs.length + " inputs";
        if(command.equals("single"))
            return NAME + ";" + String.join(";", this.inputs);

        Map<String, String> query = new HashMap<String, String>();
        for(String pair : command.substring(command.indexOf('?') + 1).split("&"))
        {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length == 2 ? keyValue[1] : "");
        }

        if(command.startsWith("outputaccess"))
        {
            int output = Integer.parseInt(command.substring("outputaccess".length(), command.indexOf('?')));
            if(this.password.equals(query.get("PW")))
                this.outputs.put(output, Double.parseDouble(query.get("State")));
            return NAME + ";output" + output + ";" + String.valueOf(this.outputs.getOrDefault(output, 0.0)).replace('.', ',');
        }
        if(command.startsWith("webio_data/1"))
            return this.block(0xAF01, Integer.parseInt(query.get("mask"), 16), List.of(this.readings()));
        if(command.startsWith("webio_data/2"))
        {
            int end = Math.min(Integer.parseInt(query.get("end"), 16), this.history.size() - 1);
            int max = Integer.parseInt(query.get("max"), 16);
            List<int[]> records = new ArrayList<int[]>();
            for(int i = Integer.parseInt(query.get("start"), 16); i <= end && records.size() < max; i++)
                records.add(this.history.get(i));
            return this.block(0xAF03, Integer.parseInt(query.get("mask"), 16), records);
        }
        return null;
    }

    /**
     * Little-endian: function at byte 4, the block's length at 8, the mask at 12, the record count
     * at 16 (0xAF01) or 20 (0xAF03), and from byte 24 one 4-byte value per input the mask selects.
     */
    private String block(int function, int mask, List<int[]> records)
    {
        List<Integer> values = new ArrayList<Integer>();
        for(int[] record : records)
            for(int i = 0; i < record.length; i++)
                if((mask >> i & 1) == 1)
                    values.add(record[i]);

        ByteBuffer block = ByteBuffer.allocate(24 + 4 * values.size()).order(ByteOrder.LITTLE_ENDIAN);
        block.putShort(4, (short)function).putInt(8, block.capacity()).putInt(12, mask)
                .putInt(function == 0xAF01 ? 16 : 20, records.size()).position(24);
        for(int value : values)
            block.putInt(value);
        return Base64.getEncoder().encodeToString(block.array());
    }

    /**
     * The inputs in hundredths: 21,5C gives 2150; ON gives 1; OFF and ---- give 0.
     */
    private int[] readings()
    {
        int[] values = new int[this.inputs.length];
        for(int i = 0; i < values.length; i++)
        {
            Matcher number = NUMBER.matcher(this.inputs[i]);
            if(this.inputs[i].equals("ON"))
                values[i] = 1;
            else if(number.lookingAt())
                values[i] = (int)Math.round(Double.parseDouble(number.group().replace(',', '.')) * 100);
        }
        return values;
    }
}
