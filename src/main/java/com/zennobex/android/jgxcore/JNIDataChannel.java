package com.zennobex.android.jgxcore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Vector;

/**
 * TCP channel whose events go to the native object iCObject. The send thread connects first and
 * then starts the receive thread.
 */
public class JNIDataChannel 
{ 	
	private final int KBufferSize = 65536;
	private volatile boolean bClosed = false;
	private volatile Socket oSocket = null;
	private InetAddress oAddr = null;	
	int iPort = 80;
	private Thread oSendThread = null;
	private Thread oRecvThread = null;
	private Vector<byte[]> vSendList = new Vector<byte[]>();
	private long iCObject = 0;
	public JNIDataChannel(long iCObject)
	{
		this.iCObject = iCObject;
	}
	public void connect(String sAddr)
	{
		// Expects "host:port". Without a colon the port keeps its current value (80 initially).
		// Any failure here, such as a non-numeric port or an unknown host, is reported as -1 and
		// no thread starts.
		int idx = sAddr.indexOf(':');
		try
		{
			if (-1 != idx)
			{
	        	oAddr = InetAddress.getByName(sAddr.substring(0, idx));
	        	iPort = new Integer(sAddr.substring(idx + 1));
	        }
			else
			{
	        	oAddr = InetAddress.getByName(sAddr);
			}
    		oSendThread = new Thread(oSendFunc);
    		oRecvThread = new Thread(oRecvFunc);    		
    		oSendThread.start();
        }
        catch(Exception e)
        {
        	nativeOnStateChange(iCObject, -1, null);
        }
	}
	
	/**
	 * bClosed is set first so errors caused by closing the socket, or by workers then meeting it
	 * or a thread as null, are not reported as -1. If the socket was never created, the close
	 * exception is caught.
	 */
	public void close()
	{
		bClosed = true;
		oSendThread = null;
		oRecvThread = null;
		try
		{
			oSocket.close();
		}
		catch(Exception e)
		{			
		}
		oSocket = null;
	}
	/**
	 * Only queues the data; the send thread batches and writes it.
	 */
	public void send(byte[] pData)
	{
		synchronized (vSendList)
		{
			vSendList.addElement(pData);
		}
	}

	private Runnable oSendFunc = new Runnable()
	{
		@Override
    	public void run()
    	{
    		byte[] pBuffer = new byte[KBufferSize];
    		byte[] pData;
    		try
            {
            	oSocket = new Socket();
            	// Reads time out after two minutes. The receive loop ignores the timeout and reads
            	// again.
            	oSocket.setSoTimeout(2*60*1000);	            
            	oSocket.setTcpNoDelay(true);
	            oSocket.setKeepAlive(true);
	            oSocket.setSendBufferSize(KBufferSize);
	            oSocket.setReceiveBufferSize(KBufferSize);
	            // A timeout of 0 makes the connect wait indefinitely.
	            oSocket.connect(new InetSocketAddress(oAddr, iPort), 0);
	            if(!bClosed)
	            {
	            	nativeOnStateChange(iCObject, 1, null);
	            }
	            else
	            {
	            	// close() came before this socket was made, so it is closed here.
	            	oSocket.close();
	            	return;
	            }
	            // The receive thread starts only after connect, so the socket's input stream is
	            // available.
	            oRecvThread.start();
        		int iLength = 0;
        		OutputStream os = oSocket.getOutputStream();
	            while (!bClosed)
	            {
	            	if (oSocket.isConnected() && !oSocket.isOutputShutdown())
	            	{	            	            	
	            		iLength = 0;
	            		synchronized (vSendList)
	            		{
	            			while (vSendList.size() > 0)
			            	{
	            				pData = vSendList.firstElement();
	            				// Whole queued arrays are packed into one write. An array that
	            				// would push the total past 65536 bytes stays queued for the next
	            				// pass, unless it is the first one, which the buffer grows to hold.
	            				if(iLength != 0 && (iLength + pData.length) > KBufferSize)
	            				{	            					
	            					break;
	            				}
	            				vSendList.remove(0);
	            				if (pData.length > pBuffer.length)
	            				{
	            					pBuffer = new byte[pData.length];
	            				}
	            				System.arraycopy(pData, 0, pBuffer, iLength, pData.length);
	            				iLength += pData.length;
			            	}
	            		}
	            		if (iLength > 0)
	            		{
	            			os.write(pBuffer, 0, iLength);
	            			os.flush();
	            		}
	            	}
	            	try
	            	{
	            		// The queue is polled every 10 ms.
	            		Thread.sleep(10);
	            	}
	            	catch (Exception e)
	            	{
	            		
	            	}
	            }
            }
            catch (SocketException e)
            {
            	if (!bClosed)
            	{	            	
            		nativeOnStateChange(iCObject, -1, null);
            	}
            }
            catch (Exception e)
            {   	            	
            	if (!bClosed)
            	{	            	
            		nativeOnStateChange(iCObject, -1, null);
            	}
            }
		}
	};
	private Runnable oRecvFunc = new Runnable()
	{	
		@Override
    	public void run()
    	{
			try
            {
				byte[] pBuffer = new byte[KBufferSize];
				InputStream is = oSocket.getInputStream();
				int iLength = 0;
				
				while (!bClosed)
	            {
	            	if (oSocket.isConnected() && !oSocket.isInputShutdown())
	            	{	            		
	            		try
	            		{
	            			iLength = is.read(pBuffer);	            			
	            			if (iLength > 0 && !bClosed)
	            			{
	            				// pBuffer is overwritten by the next read, so the data is valid
	            				// only during this call.
	            				nativeOnRecvData(iCObject, pBuffer, iLength);
	            			}
	            			else if (iLength < 0)
	            			{
	            				// The peer closed the connection: reported once, and the loop ends.
	            				if (!bClosed)
	            				{
	            					nativeOnStateChange(iCObject, -1, null);
	            				}
	            				break;
	            			}
	            		}
	                    catch (SocketTimeoutException e)
	                    {
	                    } 
	                    catch (IOException e)
	                    {
	                    	// The error is reported, but the loop keeps running until close.
	                    	if (!bClosed)
	                    	{	            	
	                    		nativeOnStateChange(iCObject, -1, null);
	                    	}
	                    }                    	                   
	            	}
	            	try
	            	{
	            		Thread.sleep(10);
	            	}
	            	catch (Exception e)
	            	{	            		
	            	}
	            }
            }            
            catch (Exception e)
            {   	            	
            	if (!bClosed)
            	{	            	
            		nativeOnStateChange(iCObject, -1, null);
            	}
            }
        }
	};
    private native void nativeOnRecvData(long iCObject, byte[] pData, int iLength);
    private native void nativeOnStateChange(long iCObject, int iResult, String pResult);
}
