/*
 * Static helpers that copy bytes between streams or files, write and read whole text files, and
 * delete files either by filesystem path or by document content URI. The two byte-copy overloads
 * share a single buffered loop, and both delete helpers swallow errors and report only a boolean.
 */
package com.quatatra.dafyomi.utils;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class FileUtils {
    private static final String TAG = FileUtils.class.getSimpleName();

    public static boolean copy(File sourceFile, File destFile) throws IOException {
        Log.d(TAG, "Trying copy " + sourceFile + " to " + destFile);

        // The source is opened first, so a missing source throws before the destination is created
        // or truncated. The stream overload closes both streams.
        FileInputStream fileInputStream = new FileInputStream(sourceFile);
        FileOutputStream fileOutputStream = new FileOutputStream(destFile);

        return copy(fileInputStream, fileOutputStream);
    }

    public static boolean copy(InputStream inputStream, OutputStream outputStream) throws IOException {
        try {
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, and each pass writes only the bytes it just read,
            // so a final short chunk of 300 bytes writes 300 and not 1024.
            while ((len = inputStream.read(buf)) > 0) {
                outputStream.write(buf, 0, len);
            }
            outputStream.close();

            return true;
        } catch (Exception e) {
            Log.e(TAG, "Could not copy input stream to output stream due to: " + e);
        } finally {
            // The input stream is closed on every path; an IOException from this close escapes the
            // method.
            inputStream.close();
        }

        return false;
    }

    public static void copy(String sourceText, File destFile) throws Exception {
        // FileWriter replaces any existing content of the file and encodes with the platform
        // default charset.
        FileWriter fileWriter = new FileWriter(destFile);
        fileWriter.write(sourceText);
        fileWriter.flush();
        fileWriter.close();
    }

    public static String getTextFileContent(File file) throws Exception {
        InputStream inputStream = new FileInputStream(file);

        // No charset is given, so the bytes are decoded with the platform default.
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        StringBuilder stringBuilder = new StringBuilder();

        // Lines are joined with single newlines and no trailing one, so a file holding "a\r\nb\n"
        // gives "a\nb", and an empty file gives an empty string.
        String line = bufferedReader.readLine();
        if(line != null) {
            stringBuilder.append(line);
        }
        while ((line = bufferedReader.readLine()) != null) {
            stringBuilder.append('\n');
            stringBuilder.append(line);
        }

        bufferedReader.close();

        return stringBuilder.toString();
    }

    public static boolean deleteByDocumentUri(Context context, String fileUriStr) {
        try {
            if(fileUriStr != null) {
                Uri fileUri = Uri.parse(fileUriStr);

                // Returns what the provider reports; false covers both a null URI string and any
                // thrown exception.
                return DocumentsContract.deleteDocument(context.getContentResolver(), fileUri);
            } else {
                Log.e(TAG, "Provided file uri to delete is null!");
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not delete by uri using DocumentsContract due to " + e);
        }

        return false;
    }

    public static boolean deleteFileByPath(String filePath) {
        try {
            // File.delete returns false rather than throwing when nothing was deleted, for example
            // when the file is missing; a null path throws here and is caught, also giving false.
            return new File(filePath).delete();
        } catch (Exception e) {
            Log.e(TAG, "Could not delete file by path due to " + e);
        }

        return false;
    }
}
