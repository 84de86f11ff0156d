/*
 * Sends HTTP GET and form-encoded POST requests and returns the response body as text. GetMethod
 * and PostMethod do this synchronously, while GetTask and PostTask call them from doInBackground
 * and hand the text to a listener in onPostExecute. Both methods escape the URL through
 * WebserviceUtils and apply the caller's headers. They decompress gzip bodies, and on API levels
 * HONEYCOMB through HONEYCOMB_MR2 they wrap other bodies in DoneHandlerInputStream. Inside the
 * tasks an IOException becomes a null result rather than an exception.
 */
package com.peldalia.weatherwise.iab.serverapi;

import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class HTTPMethodTasks
{
	/**
	 * A single request header, used by both GetMethod and PostMethod despite the name.
	 */
	public static class PostHeader
	{
		public String headerValue;
		public String headerField;
		
		public PostHeader()
		{
		}
		
		/**
		 * The value comes first and the field second, so swapping them sends a header named after
		 * its own value.
		 */
		public PostHeader(String value, String field)
		{
			headerValue = value;
			headerField = field;
		}
	}
	
	public interface OnPostTaskFinishedListener
	{
		public void onPostTaskFinished(String result);
	}
	
	public static class PostTask extends AsyncTask<Void, Float, String>
	{
		private OnPostTaskFinishedListener mFinishedListener = null;
        
        private String mURLString = null;
        private String mURLParameters = null;
        private PostHeader[] mPostHeaders = null;
        
        /**
         * No request runs until execute is called; the stored values are only read later in
         * doInBackground.
         */
        public PostTask(OnPostTaskFinishedListener finishedListener, String URLString, String URLParameters, PostHeader[] postHeaders)
        {
            mFinishedListener = finishedListener;
            mURLString = URLString;
            mURLParameters = URLParameters;
            mPostHeaders = postHeaders;
        }
        
        @Override
        protected String doInBackground(Void... params)
        {
            // Stays null when the URL is null or the request throws, so a listener cannot tell
            // those two cases apart.
            String result = null;
            
            if (mURLString != null)
            {
                try
                {
                    result = PostMethod(mURLString, mURLParameters, mPostHeaders);
                } 
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            
            return result;
        }
        
        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            // A cancelled task never reaches the listener, and a null listener makes the task
            // fire-and-forget.
            if (!isCancelled() && (mFinishedListener != null))
                mFinishedListener.onPostTaskFinished(result);
        }
    }
	
	public interface OnGetTaskFinishedListener
	{
		public void onGetTaskFinished(String result);
	}
	
	public static class GetTask extends AsyncTask<Void, Float, String>
	{
		private OnGetTaskFinishedListener mFinishedListener = null;

        private String mURLString = null;
        private PostHeader[] mPostHeaders = null;
        
        public GetTask(OnGetTaskFinishedListener finishedListener, String URLString, PostHeader[] postHeaders)
        {
            mFinishedListener = finishedListener;
            mURLString = URLString;
            mPostHeaders = postHeaders;
        }
        
        @Override
        protected String doInBackground(Void... params)
        {
            String result = null;
            
            if (mURLString != null)
            {
                try
                {
                    result = GetMethod(mURLString, mPostHeaders);
                } 
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            
            return result;
        }
        
        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            if (!isCancelled() && (mFinishedListener != null))
                mFinishedListener.onGetTaskFinished(result);
        }
    }
	
	/**
	 * Throws any IOException from opening, connecting or reading; GetTask turns it into null.
	 */
	public static String GetMethod(String URLString, PostHeader[] postHeaders) throws IOException
    {
       URL requestUrl = WebserviceUtils.convertToURLEscapingIllegalCharacters(URLString);
       HttpURLConnection getConnection = (HttpURLConnection) requestUrl.openConnection();

       if (postHeaders != null)
       {
           for (int i = 0; i < postHeaders.length; ++i)
           {
               String headerField = postHeaders[i].headerField;
               String headerValue = postHeaders[i].headerValue;
               
               // addRequestProperty appends rather than replaces, so two entries with the same
               // field both go out; PostMethod uses setRequestProperty and keeps only the last.
               getConnection.addRequestProperty(headerField, headerValue);
           }
       }
       
       getConnection.connect();
       
       InputStream inputStream = getConnection.getInputStream();
       // Only the exact value "gzip" is decompressed, and because of the else, a gzip body on a
       // Honeycomb level is never wrapped in DoneHandlerInputStream.
       if ("gzip".equals(getConnection.getContentEncoding())) 
       {
           inputStream = new GZIPInputStream(inputStream);
       }
       else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2)
       {
           inputStream = new DoneHandlerInputStream(inputStream);
       }
       
       InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
       BufferedReader bufreader = new BufferedReader(inputStreamReader);

       String line = "";
       StringBuilder builder = new StringBuilder();
       
       // readLine strips line terminators and a newline is appended after each line. For example,
       // a body "a\r\nb" comes back as "a\nb\n", and an empty body gives "".
       while( (line = bufreader.readLine()) != null ) 
       { 
           builder.append(line + "\n"); 
       }
       
       inputStreamReader.close();
       bufreader.close();
       
       return builder.toString();
    }
	
	public static String PostMethod(String URLString, String URLParameters, PostHeader[] postHeaders) throws IOException
    {
		URL requestUrl = WebserviceUtils.convertToURLEscapingIllegalCharacters(URLString);
		HttpURLConnection postConnection = (HttpURLConnection) requestUrl.openConnection();
		postConnection.setRequestMethod("POST");
		
		postConnection.setRequestProperty("Content-Language", "en-US");  
		// The length comes from getBytes with the default charset, which is the same charset the
		// default OutputStreamWriter below uses. For example, "a=1&b=2" gives "7", and null
		// parameters give "0" with no body written.
		postConnection.setRequestProperty("Content-Length", "" + Integer.toString(URLParameters == null ? 0 : URLParameters.getBytes().length));
		postConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		
		if (postHeaders != null)
		{
			for (int i = 0; i < postHeaders.length; ++i)
			{
				String headerField = postHeaders[i].headerField;
				String headerValue = postHeaders[i].headerValue;
				
				// These run after the defaults above, so a caller header with the same field, such
				// as Content-Type, replaces the default.
				postConnection.setRequestProperty(headerField, headerValue);
			}
		}
		
		postConnection.setUseCaches(false);
		// Must be set before getOutputStream. Headers and these flags must also come before that
		// call, since it opens the connection.
		postConnection.setDoOutput(true);
		postConnection.setDoInput(true);

		OutputStreamWriter outputStreamWriter = new OutputStreamWriter(postConnection.getOutputStream());
		if (URLParameters != null)
			outputStreamWriter.write(URLParameters);

		// Flushing pushes the buffered parameters onto the connection before the response is
		// requested.
		outputStreamWriter.flush();

		// Get Response
		InputStream inputStream = postConnection.getInputStream();
		if ("gzip".equals(postConnection.getContentEncoding())) 
		{
		     inputStream = new GZIPInputStream(inputStream);
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
		     inputStream = new DoneHandlerInputStream(inputStream);
		}

		InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		BufferedReader bufreader = new BufferedReader(inputStreamReader);

		String line = "";
		StringBuilder builder = new StringBuilder();
		
		while( (line = bufreader.readLine()) != null ) 
		{ 
		     builder.append(line + "\n"); 
		}
		
		inputStreamReader.close();
		bufreader.close();
       
       return builder.toString();
    }
	
	// Keeps returning end-of-stream once the underlying stream has reported it
	private static class DoneHandlerInputStream extends FilterInputStream
    {
        /**
         * Starts false and only ever turns true, on the first end-of-stream seen by the bulk read.
         */
        private boolean done;
        
        public DoneHandlerInputStream(InputStream inputStream)
        {
            super(inputStream);
        }
            
        @Override
        public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException
        {
            // Once done is set, the wrapped stream is no longer read at all.
            if (!done)
            {
                int count = super.read(buffer, byteOffset, byteCount);
                if (count != -1)
                {
                    return count;
                }
            }
            
            done = true;
            return -1;
        }
    }
}
