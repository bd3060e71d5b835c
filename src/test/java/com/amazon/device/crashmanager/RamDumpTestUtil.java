/*
 * Creates and removes the on-disk layout the ramdump tests rely on: rd<n> directories under the
 * context's files directory, each optionally holding a kmsg.log file.
 */
package com.amazon.device.crashmanager;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class RamDumpTestUtil
{
    protected static File generateRamDumpDirectory(Context context, int ramdumpIndex) throws IOException
    {
        String ramdumpDirectoryPath = context.getFilesDir() + "/rd" + ramdumpIndex;
        File ramdumpDirectory = new File(ramdumpDirectoryPath);
        // The result of mkdir is ignored, so a directory that already exists is returned as it is;
        // its modification time then changes with any later write inside it, such as creating
        // kmsg.log.
        ramdumpDirectory.mkdir();
        return ramdumpDirectory;
    }

    protected static File generateKmsgLogFile(File ramdumpDirectory, String contents) throws IOException
    {
        File kmsgLogFile = new File(ramdumpDirectory, "kmsg.log");
        // FileOutputStream truncates any existing kmsg.log, and the contents are written as bytes
        // in the platform default charset.
        FileOutputStream fos = new FileOutputStream(kmsgLogFile);

        fos.write(contents.getBytes());
        fos.flush();
        fos.close();
        return kmsgLogFile;
    }

    protected static void deleteRamDumpDirectories(Context context)
    {
        // Only rd1, rd2 and rd3 are removed; any other rd<n> directory is left in place.
        recursiveDelete(new File(context.getFilesDir() + "/rd1"));
        recursiveDelete(new File(context.getFilesDir() + "/rd2"));
        recursiveDelete(new File(context.getFilesDir() + "/rd3"));
    }

    protected static void recursiveDelete(File fileOrDirectory)
    {
        // Children are deleted before their parent because File.delete fails on a non-empty
        // directory. A path that does not exist is not a directory, and delete on it just returns
        // false, so missing folders are skipped without error.
        if (fileOrDirectory.isDirectory())
        {
            for (File child : fileOrDirectory.listFiles())
            {
                recursiveDelete(child);
            }
        }
        fileOrDirectory.delete();
    }
}
