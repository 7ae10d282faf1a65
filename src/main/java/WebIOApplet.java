/*
 * Shows one Web-IO sensor reading in a label and passes device data to the page's JavaScript,
 * using two connectors to the applet's own host. The "single" connector starts in start(); while
 * the input count is still zero, connected() asks for "version", and infoReceived() then sets that
 * count and starts a Timer. Each tick of that Timer calls actionPerformed(), which requests
 * "single", and dataReceived() updates the label and calls sensorChanged. On the "uif" connector,
 * the page calls sendCurrent or sendHistory, bytesReceived() keeps the binary reply, and getData()
 * turns it into arrData and clears it so the next request can go.
 */
import connect.ConnectionEvent;
import connect.ProcessUIF;
import connect.WebIOConnectionListener;
import connect.WebIOConnector;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.StringTokenizer;

import javax.swing.JApplet;
import javax.swing.JLabel;
import javax.swing.Timer;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class WebIOApplet extends JApplet implements ActionListener, WebIOConnectionListener
{
	private boolean polling;
	private boolean errors;
	private int device;
	private int sensor;
	/**
	 * Polling interval in milliseconds; infoReceived raises anything below 500 to 500.
	 */
	private int periode;
	private String unit;
	private int align;
	private Color fore;
	private Color back;
	
	private JLabel label;
	private Timer request;
	private JSObject jsWin;
	
	private WebIOConnector single;
	private WebIOConnector uif;
	private String uifCommand;
	/**
	 * Last binary reply on uif; while it is non-null, sendCurrent and sendHistory do nothing, so
	 * getData must run before the next request.
	 */
	private int[] data;
	
	/**
	 * Number of sensor inputs; it stays 0 until infoReceived, and connected() uses 0 to decide to
	 * send "version" instead of "single".
	 */
	private int inputs;
	/**
	 * Last value reported to JavaScript for each input, so unchanged readings are not sent again.
	 */
	private String[] previous;

	@Override
	public void init()
	{
		this.errors = false;
		this.polling = true;
		this.back = Color.WHITE;
		this.fore = Color.BLACK;
		this.align = JLabel.CENTER;
		this.device = 0;
		this.periode = 4000;
		this.sensor = 0;
		this.unit = null;
	}
	
	@Override
	public void start()
	{
		this.data = null;
		this.inputs = 0;
		this.jsWin = null;
		this.label = new JLabel();
		
		int iFontSize = 0;
		
		// Parameters are read first because the unit changes the sample string used to size the
		// font.
		this.getParams();
		
		// calculate the biggest possible fontsize
		while(this.getFontMetrics(new Font("Helvetica", Font.PLAIN, iFontSize)).stringWidth(unit == null ? "0000.0UUU" : "0000.0" + this.unit) < this.getWidth() && iFontSize < this.getHeight())
			iFontSize++;
		
		this.label.setFont(new Font("Helvetica", Font.PLAIN, iFontSize));
		this.label.setHorizontalAlignment(this.align);
		this.label.setBackground(this.back);
		this.label.setForeground(this.fore);
		this.label.setOpaque(true);
		this.add(this.label);
		
		try
		{
			jsWin = JSObject.getWindow(this);
		}
		catch(JSException exc)
		{}
		
		// A code base with no explicit port reports -1, so port 80 is used instead.
		this.single = new WebIOConnector(this.getCodeBase().getHost(), this.getCodeBase().getPort() == -1 ? 80 : this.getCodeBase().getPort(), WebIOConnector.TYPE_WEBIO, false);
		this.single.addWebIOConnectionListener(this);
		this.single.connect(true);
		this.uif = new WebIOConnector(this.getCodeBase().getHost(), this.getCodeBase().getPort() == -1 ? 80 : this.getCodeBase().getPort(), WebIOConnector.TYPE_WEBIO, false);
		this.uif.addWebIOConnectionListener(this);
	}
	
	@Override
	public void stop()
	{
		// The Timer exists only after infoReceived, so it may still be null here.
		if(this.request != null)
			this.request.stop();
		this.single.removeWebIOConnectionListener(this);
		this.uif.removeWebIOConnectionListener(this);
		this.single.disconnect();
		this.uif.disconnect();
	}
	
	public void actionPerformed(ActionEvent event)
	{
		// A dropped poll connection is reopened, and connected() then sends "single" because
		// inputs is already set.
		if(!this.single.isActive())
			this.single.connect(false);
		else
			this.single.send("single");
	}

	/**
	 * Raw bytes from the uif connection, the reply to sendCurrent or sendHistory. At least 16 bytes
	 * are needed to read the 4-byte value at offset 12.
	 */
	public void bytesReceived(ConnectionEvent event)
	{
		if(event.getSource() == this.uif)
		{
			this.data = event.getBytes();
			
			if(this.jsWin != null && this.data != null && this.data.length >= 16)
				this.jsWin.eval("if(window.dataReceived)dataReceived(" + this.device + "," + new ProcessUIF().readNBytes(this.data, 12, 4) + ");");
		}
	}

	public void connected(ConnectionEvent event)
	{
		if(event.getSource() == this.single)
		{
			if(this.inputs == 0)
				this.single.send("version");
			else if(this.polling)
				this.single.send("single");
		}
		else
		{
			// The request string is built by sendCurrent or sendHistory before they open this
			// connection.
			this.uif.send(this.uifCommand);
		}
	}

	public void dataReceived(ConnectionEvent event)
	{
		if(event.getSource() == this.single)
		{
			StringTokenizer tokens = new StringTokenizer(event.getData(), ";");
			String[] values = new String[tokens.countTokens()];
			for(int i = 0; i < values.length; i++)
				values[i] = tokens.nextToken();
			
			// The sensor values are the last inputs tokens of the reply, after any leading fields.
			int iStart = values.length - this.inputs;
			
			// Without a unit, the label shows the raw token before trimming.
			if(this.unit == null)
				this.label.setText(values[iStart + this.sensor]);
			
			for(int i = iStart; i < values.length; i++)
			{
				int iLength = values[i].length();
				
				// strip trailing characters after the last digit or minus sign
				while(!Character.isDigit(values[i].charAt(iLength - 1)) && values[i].charAt(iLength - 1) != '-')
					iLength--;
				
				values[i] = values[i].substring(0, iLength);
				
				// "----" marks an input with no reading and is never reported.
				if(values[i].equals("----") || values[i].equals(this.previous[i - iStart]))
					continue;
				
				if(this.jsWin != null)
				{
					this.jsWin.eval("if(window.sensorChanged)sensorChanged(" + this.device + ", " + (i - iStart) + ", " + Double.parseDouble(values[i].replace(',', '.')) + ");");
					
					// previous is updated only when a page window exists, so nothing counts as
					// reported without one.
					this.previous[i - iStart] = values[i];
				}
			}
			
			if(this.unit != null)
				this.label.setText(values[iStart + this.sensor] + this.unit);
		}
	}
	
	public void disconnected(ConnectionEvent event)
	{}
	
	private void error(String text)
	{
		// Alerts appear only when showErrors is "on" and a page window was found.
		if(!this.errors || this.jsWin == null)
			return;
		
		this.jsWin.eval("alert(\"Web-IO Applet Error: " + text + "\");");
	}
	
	public void errorOccured(ConnectionEvent event)
	{
		if(event.getError() == ConnectionEvent.ERROR_CONNECTING_FAILED)
			this.error("Connecting failed");
		else if(event.getError() == ConnectionEvent.ERROR_UNKNOWN_HOST)
			this.error("Unknown host");
	}

	public void serialSignReceived(ConnectionEvent event)
	{}

	public void infoReceived(ConnectionEvent event)
	{
		this.inputs = event.getInfo().getInputs();
		this.previous = new String[this.inputs];
		Arrays.fill(this.previous, null);
		
		if(this.sensor >= this.inputs)
			this.sensor = 0;
		
		// The Timer is built even with polling off, so it can be stopped safely in stop().
		this.request = new Timer(this.periode < 500 ? 500 : this.periode, this);
		if(this.polling)
			this.request.start();
	}
	
	private void getParams()
	{
		try
		{
			// A missing parameter makes getParameter return null, and the NullPointerException
			// keeps the default.
			this.polling = this.getParameter("sensorPolling").equalsIgnoreCase("on");
		}
		catch(NullPointerException exc)
		{}
		
		try
		{
			this.errors = this.getParameter("showErrors").equalsIgnoreCase("on");
		}
		catch(NullPointerException exc)
		{}
		
		try
		{
			// Integer.parseInt(null) throws NumberFormatException, so a missing number also keeps
			// its default.
			this.device = Integer.parseInt(this.getParameter("device"));
		}
		catch(NumberFormatException exc)
		{}
		
		try
		{
			this.sensor = Integer.parseInt(this.getParameter("sensor"));
		}
		catch(NumberFormatException exc)
		{}
		
		try
		{
			this.periode = Integer.parseInt(this.getParameter("pollingRate"));
		}
		catch(NumberFormatException exc)
		{}
		
		this.unit = this.getParameter("unit");
		
		try
		{
			if(this.getParameter("align").equalsIgnoreCase("left"))
				this.align = JLabel.LEFT;
			else if(this.getParameter("align").equalsIgnoreCase("center"))
				this.align = JLabel.CENTER;
			else if(this.getParameter("align").equalsIgnoreCase("right"))
				this.align = JLabel.RIGHT;
		}
		catch(NullPointerException exc)
		{}
		
		try
		{
			// The first character, such as '#', is dropped and the rest is read as hex, so
			// "#FF0000" gives red.
			this.fore = new Color(Integer.parseInt(this.getParameter("fgColor").substring(1), 16));
		}
		catch(NullPointerException | NumberFormatException exc)
		{}
		
		try
		{
			this.back = new Color(Integer.parseInt(this.getParameter("bgColor").substring(1), 16));
		}
		catch(NullPointerException | NumberFormatException exc)
		{}
	}
	
	public int getPortCount()
	{
		return this.inputs;
	}
	
	public void sendCurrent(int iMask)
	{
		if(this.data == null)
		{
			// connected() sends this command once the uif connection opens.
			this.uifCommand = "webio_data/1?code=1&mask=" + new ProcessUIF().decToHex(iMask) + "&";
			this.uif.connect(false);
		}
	}
	
	public void sendHistory(int iMask, int iStart, int iEnd, int iMax, int iOpt)
	{
		ProcessUIF processUIF = new ProcessUIF();
		
		if(this.data == null)
		{
			this.uifCommand = "webio_data/2?code=1&mask="
				+ processUIF.decToHex(iMask) + "&start=" + processUIF.decToHex(iStart)
				+ "&end=" + processUIF.decToHex(iEnd) + "&max=" + processUIF.decToHex(iMax)
				+ "&opt=" + processUIF.decToHex(iOpt) + "&";
			this.uif.connect(false);
		}
	}
	
	public void getData()
	{
		String strRet = "arrData = new Array();";
		ProcessUIF processUIF = new ProcessUIF();
		int iRecords = 0;
		
		int iFunction = 0;
		int iSize = 0;
		// Header layout: a 2-byte function code at offset 4 and a 4-byte total size at offset 8.
		if(this.data != null && this.data.length >= 24)
		{
			iFunction = processUIF.readNBytes(this.data, 4, 2);
			iSize = processUIF.readNBytes(this.data, 8, 4);
		}
		// Code 0xAF01 keeps the record count at offset 16, and 0xAF03 keeps it at offset 20.
		if(iFunction == 0xAF01 || iFunction == 0xAF03)
			iRecords = iFunction == 0xAF01 ? processUIF.readNBytes(this.data, 16, 4) : processUIF.readNBytes(this.data, 20, 4);
		else
			this.error("Check parameters!");
		
		// records start after a 24 byte header, each field is 4 bytes
		int iFields = iSize < 24 ? 0 : (Math.min(iSize, this.data.length) - 24) / 4;
		if(iRecords < 0 || iRecords > iFields)
		{
			this.error("Check parameters!");
			iRecords = 0;
		}
		int iColumns = iRecords == 0 ? 0 : iFields / iRecords;
		for(int iRecord = 0; iRecord < iRecords; iRecord++)
		{
			strRet += "arrData[" + iRecord + "] = new Array(";
			for(int iColumn = 0; iColumn < iColumns; iColumn++)
				strRet += (iColumn > 0 ? "," : "") + processUIF.readNBytes(this.data, 24 + iRecord * iColumns * 4 + iColumn * 4, 4);
			strRet += ");";
		}
		
		if(this.jsWin != null)
			this.jsWin.eval(strRet);
		
		// The reply is cleared even after an error, so the page can send the next request.
		this.data = null;
	}
}
