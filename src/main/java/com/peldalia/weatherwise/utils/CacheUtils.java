package com.peldalia.weatherwise.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Class to read and write files in a given cache directory on disk.
 *
 */
public class CacheUtils {

    /**
     * @param cacheDir the directory holding the file
     * @param filename the name of the file to open
     * @return an open, buffered input stream
     * @throws FileNotFoundException if the file could not be opened
     */
	public static InputStream open(File cacheDir, String filename) throws FileNotFoundException {
		// The caller owns the returned stream and must close it.
		InputStream input;
		File file = new File(cacheDir, filename);
		input = new BufferedInputStream(new FileInputStream(file));
		return input;
	}

    /**
     * @param cacheDir the directory to save the file in
     * @param filename the name of the file to write
     * @param input the InputStream to read in from
     * @throws IOException if the file could not be written
     */
	public static void save(File cacheDir, String filename, InputStream input) throws IOException {
		File file = new File(cacheDir, filename);
		// FileOutputStream creates the file anyway; an existing file is truncated and overwritten.
		if (!file.exists()) {
			file.createNewFile();
		}
		// If copyStream throws, output is never closed. The input stream is left open for the
		// caller to close.
		BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(file));
		copyStream(input, output);
		output.flush();
		output.close();
	}
	
    private static void copyStream(InputStream input, OutputStream output)
            throws IOException {
        byte[] buf = new byte[1024];

        // Copies in 1024-byte chunks until read returns -1; a read of 0 bytes just loops again.
        for (;;) {
            int numRead = input.read(buf);
            if (numRead < 0) {
            	break;
            }
            output.write(buf, 0, numRead);
        }
    }

}
