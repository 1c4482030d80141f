package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

public final class SocketStream
    implements Runnable
{

    public SocketStream(StreamConnection c)
        throws IOException
    {
        connection = c;
        // Options are best effort. A connection that isn't a SocketConnection, or rejects an
        // option, still gets its streams opened.
        try
        {
            AppSettings.getInstance();
            SocketConnection sc = (SocketConnection)c;
            // keep-alive on, linger 60 seconds
            sc.setSocketOption(SocketConnection.KEEPALIVE, 1);
            sc.setSocketOption(SocketConnection.LINGER, 60);
        }
        catch(Exception e) { }
        input = connection.openInputStream();
        output = connection.openOutputStream();
    }

    public final void send(StringBuffer stringBuffer)
        throws IOException
    {
        // Locking output keeps concurrent sends from interleaving their bytes.
        synchronized(output)
        {
        	StringBuffer utf8Buffer = StringUtils.toUtf8(stringBuffer);
        	int byteLength;
            // Each char of the UTF-8 buffer is cast to a byte, keeping its low 8 bits.
            byte byteData[] = new byte[byteLength = utf8Buffer.length()];
            for(int i = 0; i < byteLength; i++)
                byteData[i] = (byte)utf8Buffer.charAt(i);

            output.write(byteData);
            // For a deflating stream the deflater totals are cumulative. Deltas are taken against
            // the stored deflaterOut and deflaterIn, e.g. totalIn 1000 to 1300 records 300. Both
            // stored totals then match the deflater.
            if(!(output instanceof DeflateOutputStream))
            {
                TrafficStats.getInstance().addSent(byteLength);
            } else
            {
                int bytesSent = (int)((DeflateOutputStream)output).zStream.totalOut;
                int totalRawBytes = (int)((DeflateOutputStream)output).zStream.totalIn;
                TrafficStats ts = TrafficStats.getInstance();
                int sentDelta = bytesSent - ts.deflaterOut;
                int rawDelta = totalRawBytes - ts.deflaterIn;
                ts.deflaterIn = totalRawBytes;
                ts.deflaterOut += sentDelta;
                ts.compressedSent += sentDelta;
                ts.addSent(rawDelta);
                ts.save();
            }
            output.flush();
        }
        return;
    }

    public final void close()
    {
        try
        {
            output.close();
        }
        catch(Exception e) { }
        try
        {
            input.close();
        }
        catch(Exception e) { }
        // Streams are closed first with errors ignored. The connection closes on its own thread,
        // so close doesn't wait for it.
        new Thread(this).start();
    }

    public final void run()
    {
        try
        {
            connection.close();
        }
        catch(Exception e) { }
    }

    public InputStream input;
    public OutputStream output;
    private StreamConnection connection;
}
