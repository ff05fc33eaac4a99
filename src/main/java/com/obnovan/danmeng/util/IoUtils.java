package com.obnovan.danmeng.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers for closing, copying and reading streams and readers. None of the copy or read
 * methods close the streams they are given; only copyToFile does.
 */
public class IoUtils {
	/*
	 * copy buffer size, 4096
	 */
	private final static int BUFFER_SIZE = 1024 * 4;

	/**
	 * Private so the class is used only through its static methods.
	 */
	private IoUtils() {
	}

	/**
	 * Unconditionally close a <code>Reader</code>.
	 * <p>
	 * Equivalent to {@link Reader#close()}, except any exceptions will be
	 * ignored. This is typically used in finally blocks.
	 * 
	 * @param input
	 *            the Reader to close, may be null or already closed
	 */
	public static void closeQuietly(Reader input) {
		closeQuietly((Closeable) input);
	}

	/**
	 * Unconditionally close a <code>Writer</code>.
	 * <p>
	 * Equivalent to {@link Writer#close()}, except any exceptions will be
	 * ignored. This is typically used in finally blocks.
	 * 
	 * @param output
	 *            the Writer to close, may be null or already closed
	 */
	public static void closeQuietly(Writer output) {
		closeQuietly((Closeable) output);
	}

	/**
	 * Unconditionally close an <code>InputStream</code>.
	 * <p>
	 * Equivalent to {@link InputStream#close()}, except any exceptions will be
	 * ignored. This is typically used in finally blocks.
	 * 
	 * @param input
	 *            the InputStream to close, may be null or already closed
	 */
	public static void closeQuietly(InputStream input) {
		closeQuietly((Closeable) input);
	}

	/**
	 * Unconditionally close an <code>OutputStream</code>.
	 * <p>
	 * Equivalent to {@link OutputStream#close()}, except any exceptions will be
	 * ignored. This is typically used in finally blocks.
	 * 
	 * @param output
	 *            the OutputStream to close, may be null or already closed
	 */
	public static void closeQuietly(OutputStream output) {
		closeQuietly((Closeable) output);
	}

	/**
	 * Unconditionally close a <code>Closeable</code>.
	 * <p>
	 * Equivalent to {@link Closeable#close()}, except any exceptions will be
	 * ignored. This is typically used in finally blocks.
	 * 
	 * @param closeable
	 *            the objects to close, may be null or already closed
	 */
	public static void closeQuietly(Closeable closeable) {
		// A null argument is a no-op. Only IOException is swallowed; a RuntimeException thrown by
		// close() still reaches the caller.
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException ioe) {
			// ignore
		}
	}

	/**
	 * Same rules as the Closeable overload: null is ignored and an IOException from close() is
	 * dropped.
	 */
	public static void closeQuietly(Socket socket) {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException ioe) {
			// ignore
		}
	}

	/**
	 * Takes ownership of inputStream, which is always closed, even when opening destFile or
	 * copying throws. The output is closed before the input. Copy errors propagate, but errors
	 * while closing are dropped. The byte count is discarded, so streams over 2GB are still copied
	 * in full.
	 */
	public static void copyToFile(InputStream inputStream, File destFile)
			throws IOException {
		try {
			FileOutputStream out = FileUtils.openOutputStream(destFile);
			try {
				IoUtils.copyAsInt(inputStream, out);
			} finally {
				IoUtils.closeQuietly(out);
			}
		} finally {
			IoUtils.closeQuietly(inputStream);
		}
	}

	/**
	 * Copy bytes from an <code>InputStream</code> to an
	 * <code>OutputStream</code>.
	 * <p>
	 * This method buffers the input internally, so there is no need to use a
	 * <code>BufferedInputStream</code>.
	 * <p>
	 * Large streams (over 2GB) will return a bytes copied value of
	 * <code>-1</code> after the copy has completed since the correct number of
	 * bytes cannot be returned as an int. For large streams use the
	 * <code>copyStream(InputStream, OutputStream)</code> method.
	 * 
	 * @param input
	 *            the <code>InputStream</code> to read from
	 * @param output
	 *            the <code>OutputStream</code> to write to
	 * @return the number of bytes copied, or -1 if > Integer.MAX_VALUE
	 * @throws NullPointerException
	 *             if the input or output is null
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	public static int copyAsInt(InputStream input, OutputStream output)
			throws IOException {
		// The copy has already finished here. A 3GB stream is written completely but reports -1
		// rather than a wrapped negative size.
		long count = copyStream(input, output);
		if (count > Integer.MAX_VALUE) {
			return -1;
		}
		return (int) count;
	}

	/**
	 * Reads in 4096-byte chunks until read() returns -1, then returns the total as a long. Neither
	 * stream is flushed or closed. An empty input returns 0.
	 */
	public static long copyStream(InputStream input, OutputStream output)
			throws IOException {
		// A new buffer on every call means concurrent copies never share state.
		byte[] buffer = new byte[BUFFER_SIZE];
		long count = 0;
		int n = 0;
		while (-1 != (n = input.read(buffer))) {
			output.write(buffer, 0, n);
			count += n;
		}
		return count;
	}

	/**
	 * Decodes with the platform default charset. The stream is left open.
	 */
	public static String readString(InputStream input) throws IOException {
		StringWriter sw = new StringWriter();
		copyStreamToWriter(input, sw);
		return sw.toString();
	}

	public static String readString(InputStream input, String encoding)
			throws IOException {
		StringWriter sw = new StringWriter();
		copyStreamToWriter(input, sw, encoding);
		return sw.toString();
	}

	public static void copyStreamToWriter(InputStream input, Writer output)
			throws IOException {
		// Without a charset, InputStreamReader uses the platform default. The reader is never
		// closed, so the caller's stream stays open.
		InputStreamReader reader = new InputStreamReader(input);
		copyCharsAsInt(reader, output);
	}

	public static void copyStreamToWriter(InputStream input, Writer output,
			String encoding) throws IOException {
		// A null encoding falls back to the platform default. An unknown name throws
		// UnsupportedEncodingException before anything is read.
		if (null == encoding) {
			copyStreamToWriter(input, output);
		} else {
			InputStreamReader reader = new InputStreamReader(input, encoding);
			copyCharsAsInt(reader, output);
		}
	}

	public static int copyCharsAsInt(Reader input, Writer output)
			throws IOException {
		// Same overflow rule as copyAsInt: more than Integer.MAX_VALUE chars returns -1 after the
		// copy completes.
		long count = copyChars(input, output);
		if (count > Integer.MAX_VALUE) {
			return -1;
		}
		return (int) count;
	}

	/**
	 * Copy chars from a <code>Reader</code> to a <code>Writer</code>.
	 * <p>
	 * This method buffers the input internally, so there is no need to use a
	 * <code>BufferedReader</code>.
	 * <p>
	 * Unlike <code>copyCharsAsInt(Reader, Writer)</code>, the number of chars
	 * copied is returned as a long, so large streams (over 2GB) are counted
	 * correctly.
	 * 
	 * @param input
	 *            the <code>Reader</code> to read from
	 * @param output
	 *            the <code>Writer</code> to write to
	 * @return the number of characters copied
	 * @throws NullPointerException
	 *             if the input or output is null
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	public static long copyChars(Reader input, Writer output)
			throws IOException {
		char[] buffer = new char[BUFFER_SIZE];
		long count = 0;
		int n = 0;
		while (-1 != (n = input.read(buffer))) {
			output.write(buffer, 0, n);
			count += n;
		}
		return count;
	}

	public static void writeBytes(byte[] data, OutputStream output)
			throws IOException {
		// Null data writes nothing. Non-null data with a null output throws NullPointerException.
		if (data != null) {
			output.write(data);
		}
	}

	public static void writeString(String data, OutputStream output)
			throws IOException {
		if (data != null) {
			// Encodes with the platform default charset, so the bytes written can differ between
			// devices.
			output.write(data.getBytes());
		}
	}

	public static void writeString(String data, OutputStream output,
			String encoding) throws IOException {
		if (data != null) {
			if (encoding == null) {
				writeString(data, output);
			} else {
				// An unknown encoding name throws UnsupportedEncodingException and nothing is
				// written.
				output.write(data.getBytes(encoding));
			}
		}
	}

	/**
	 * Get the contents of an <code>InputStream</code> as a byte[].
	 * <p>
	 * This method buffers the input internally, so there is no need to use a
	 * <code>BufferedInputStream</code>.
	 * 
	 * @param input
	 *            the <code>InputStream</code> to read from
	 * @return the requested byte array
	 * @throws NullPointerException
	 *             if the input is null
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	public static byte[] readBytes(InputStream input) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// The whole stream is held in memory. The int count is ignored, so the returned array is
		// complete even when copyAsInt would report -1.
		IoUtils.copyAsInt(input, output);
		return output.toByteArray();
	}

	/**
	 * Get the contents of an <code>InputStream</code> as a list of Strings, one
	 * entry per line, using the default character encoding of the platform.
	 * <p>
	 * This method buffers the input internally, so there is no need to use a
	 * <code>BufferedInputStream</code>.
	 * 
	 * @param input
	 *            the <code>InputStream</code> to read from, not null
	 * @return the list of Strings, never null
	 * @throws NullPointerException
	 *             if the input is null
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	public static List<String> readLines(InputStream input) throws IOException {
		InputStreamReader reader = new InputStreamReader(input);
		return readLines(reader);
	}

	/**
	 * Get the contents of an <code>InputStream</code> as a list of Strings, one
	 * entry per line, using the specified character encoding.
	 * <p>
	 * This method buffers the input internally, so there is no need to use a
	 * <code>BufferedInputStream</code>.
	 * 
	 * @param input
	 *            the <code>InputStream</code> to read from, not null
	 * @param encoding
	 *            the encoding to use, null means platform default
	 * @return the list of Strings, never null
	 * @throws NullPointerException
	 *             if the input is null
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	public static List<String> readLines(InputStream input, String encoding)
			throws IOException {
		if (encoding == null) {
			return readLines(input);
		} else {
			InputStreamReader reader = new InputStreamReader(input, encoding);
			return readLines(reader);
		}
	}

	/**
	 * Get the contents of a <code>Reader</code> as a list of Strings, one entry
	 * per line.
	 * <p>
	 * This method buffers the input internally, so there is no need to use a
	 * <code>BufferedReader</code>.
	 * 
	 * @param input
	 *            the <code>Reader</code> to read from, not null
	 * @return the list of Strings, never null
	 * @throws NullPointerException
	 *             if the input is null
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	public static List<String> readLines(Reader input) throws IOException {
		// readLine() strips \n, \r and \r\n terminators. Empty input gives an empty list. A
		// trailing terminator adds no empty last entry. The reader is not closed.
		BufferedReader reader = new BufferedReader(input);
		List<String> list = new ArrayList<String>();
		String line = reader.readLine();
		while (line != null) {
			list.add(line);
			line = reader.readLine();
		}
		return list;
	}

}
