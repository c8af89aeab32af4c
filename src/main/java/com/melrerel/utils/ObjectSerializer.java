/*
 * Round-trips a Serializable through a single-line Base64 string, and null passes through both
 * ways; deserialize reports bad Base64 text and unknown classes as IOException, so callers handle
 * one checked type.
 */
package com.melrerel.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Turns a Serializable (the cached ArrayList<String> of tags) into a String that fits in
 * SharedPreferences and back: Java serialization, as Base64 text.
 */
public class ObjectSerializer {

	public static String serialize(Serializable obj) throws IOException {
		if (obj == null) {
			return null;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(obj);
		// Closing flushes the object stream's buffered bytes into the byte array; reading the
		// array before this could give a truncated stream.
		out.close();
		// NO_WRAP keeps the text on one line, and deserialize decodes with the same flag.
		return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
	}

	public static Object deserialize(String str) throws IOException {
		if (str == null) {
			return null;
		}
		byte[] data;
		try {
			data = Base64.decode(str, Base64.NO_WRAP);
		} catch (IllegalArgumentException e) {
			throw new IOException("Not a serialized object", e);
		}
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
		try {
			return in.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException("Unknown serialized class", e);
		} finally {
			in.close();
		}
	}
}
