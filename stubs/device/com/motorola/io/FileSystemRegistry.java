/*
 * Stand-in for the Motorola phones' file API class com.motorola.io.FileSystemRegistry: the roots
 * are the folders directly under the stand-in's root folder (see FileConnection), named "/a/".
 * Only the member FileBrowser and FileHandle call.
 */
package com.motorola.io;

import java.io.File;

public class FileSystemRegistry {

    public static String[] listRoots() {
        File[] files = FileConnection.root().listFiles();
        int n = 0;
        String[] roots = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                roots[n++] = "/" + files[i].getName() + "/";
            }
        }
        String[] result = new String[n];
        System.arraycopy(roots, 0, result, 0, n);
        return result;
    }
}
