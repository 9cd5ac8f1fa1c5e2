/*
 * Saves JSON objects and arrays as UTF-8 text and reads them back by loading the whole file into
 * one buffer and parsing it. Writers pass I/O errors on to the caller. Readers swallow every
 * exception, so a caller can't tell a missing file from one holding bad JSON.
 */
package com.obtalor.PaymentSdkV2.utils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON files: a missing or unreadable file reads as null.
 */
public class FileUtil {

    public static void writeJSONObject(String path, JSONObject json) throws IOException {
        write(path, json.toString());
    }

    public static void writeJSONArray(String path, JSONArray array) throws IOException {
        write(path, array.toString());
    }

    public static JSONObject readJSONObject(File file) {
        try {
            return new JSONObject(read(file));
        } catch (Exception e) {
            return null;
        }
    }

    public static JSONArray readJSONArray(File file) {
        try {
            return new JSONArray(read(file));
        } catch (Exception e) {
            return null;
        }
    }

    private static void write(String path, String text) throws IOException {
        // Opening the stream truncates any existing file, so each write replaces the old content
        // and never appends.
        FileOutputStream fos = new FileOutputStream(path);
        try {
            fos.write(text.getBytes("UTF-8"));
        } finally {
            fos.close();
        }
    }

    private static String read(File file) throws IOException {
        // A missing file makes the stream constructor throw, and a file that yields fewer bytes
        // than its length makes readFully throw; either way the JSON readers return null.
        byte[] buff = new byte[(int) file.length()];
        DataInputStream dis = new DataInputStream(new FileInputStream(file));
        try {
            dis.readFully(buff);
        } finally {
            dis.close();
        }
        return new String(buff, "UTF-8");
    }
}
