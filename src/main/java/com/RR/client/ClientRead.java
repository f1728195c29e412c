/*
 * Reads data from the server on its own thread and passes it to a Handler. Each read of up to 512
 * bytes is decoded as US-ASCII, split on semicolons and posted as one MESSAGE_READ message
 * carrying the field array, so one message holds whatever bytes that single read returned. When
 * the stream ends or any IO error occurs, the loop closes the stream and the socket and the thread
 * stops.
 */
package com.RR.client;

import android.os.Handler;
import android.util.Log;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

public class ClientRead extends Thread
{
    private Socket socket = null;
    private DataInputStream streamIn = null;
    private byte[] data = new byte[512];
    private final Handler cHandler;
    
    public ClientRead(DataInputStream in, Socket _socket, Handler handler)
    {
        socket = _socket;
        streamIn = in;
        cHandler = handler;
        // Reading starts at once. The fields are assigned first so that run sees them.
        start();
    }
    
    public void close()
    {
    	Log.e("TAG", "Inside CLose...");
        try
        {
            if (streamIn != null)
            	streamIn.close();
        }
        catch (IOException ioe)
        {
        	ioe.printStackTrace();
        }
    }
    
    public void run()
    {
    	Log.e("Tag", "inside run");
        while (true)
        {
            try  {
            	Log.e("Tag", "INSIDE TRY");
            	int result = streamIn.read(data);
            	Log.e("TAG", "Past read...");
            	if (result == -1) // the server closed the connection: end as on an IO error
            		throw new EOFException();
    			String s = new String(data, 0, result, "US-ASCII" );
    			String[] info = s.split(";");
    			// arg1 carries the number of bytes read. The array is handled on the Handler's own
    			// thread, not this one.
    			cHandler.obtainMessage(ClientActivity.MESSAGE_READ, result, -1, info).sendToTarget();
            }
            catch(IOException e) { 
            	Log.e("Tag", "IO Exception");
            	if(equals(null))
            	{
            		this.interrupt();
            	}
            	try
            	{
            		if (streamIn != null)
                    	streamIn.close();
                    if (socket != null)
                    	socket.close();
                    close();
                    interrupt();
            	}
            	
            	catch (IOException ioe)
                {
            		close();
                	this.interrupt(); 
                }	
            	break;
            	}
            }//of WHILE
    	}//of RUN
        
        
}//of CLASS
