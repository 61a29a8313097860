/*
 * Helpers for copying a stream into a file, reading whole files or streams into memory, and saving
 * a bitmap as JPEG. A stream passed in by the caller is never closed here, while streams these
 * methods open themselves are closed when the method succeeds.
 */
package me.ixvera.masks.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

public class IOUtil {

    private static final String TAG = "IOUtil";

    /**
     * Parent directories are created as needed, and an existing file is overwritten. The output is
     * closed, but the input stays open for the caller.
     */
    public static void writeToFile(InputStream input, File file) throws IOException {
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        FileOutputStream out = new FileOutputStream(file);
        byte[] buffer = new byte[4048];
        int n;
        while (-1 != (n = input.read(buffer))) {
            out.write(buffer, 0, n);
        }
        out.close();
    }

    public static void copyFile(File in, File out) throws IOException {
        FileInputStream ins = new FileInputStream(in);
        writeToFile(ins, out);
        ins.close();
    }

    /**
     * Copies until end of stream and leaves both streams open.
     */
    public static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[4048];
        int n;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
        }
    }

    /**
     * Reads the whole file with one read call into a buffer sized by file.length(), then decodes
     * it with the platform default charset.
     */
    public static String readFileToString(File file) throws IOException {

        FileInputStream fr = new FileInputStream(file);
        byte[] buf = new byte[(int) file.length()];
        fr.read(buf);
        fr.close();
        return new String(buf);
    }

    /**
     * Collects everything up to end of stream and decodes it with the platform default charset.
     * HttpUtil closes the stream itself after this call.
     */
    public static String readInputStreams(InputStream in) throws IOException {
        byte[] buf = new byte[1024];
        int len;
        ByteArrayOutputStream outb = new ByteArrayOutputStream();
        while ((len = in.read(buf, 0, buf.length)) != -1) {
            outb.write(buf, 0, len);
        }
        String res = new String(outb.toByteArray());
        outb.close();
        return res;
    }

    public static void bitmapToFile(Bitmap bitmap, File file) throws IOException {
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        FileOutputStream sos = new FileOutputStream(file);
        // Saves as JPEG at quality 100, the highest setting; the format keeps no alpha channel.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, sos);
        sos.flush();
        sos.close();
    }

    public static ByteBuffer readToByteBuffer(String filePath) throws IOException {
        return readToByteBuffer(new File(filePath));
    }

    public static ByteBuffer readToByteBuffer(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        ReadableByteChannel channel = in.getChannel();
        ByteBuffer buffer = ByteBuffer.allocate((int) file.length());
        channel.read(buffer);
        // rewind moves the position back to 0 so the caller reads from the start; the limit stays
        // at the capacity, which is the file length.
        buffer.rewind();
        channel.close();
        in.close();
        return buffer;
    }

}
