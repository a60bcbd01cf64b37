/*
 * Stand-in for Google's GCM client and service (play-services-gcm), which no registry here
 * serves and whose service can't be reached. Only the members the app calls: getInstance and
 * register. The registration id is derived from the app's package name and the sender ids.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;

public class GoogleCloudMessaging {
	private final Context context;

	private GoogleCloudMessaging(Context context){
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context){
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	public String register(String... senderIds) throws IOException {
		if(senderIds.length == 0){
			throw new IllegalArgumentException("No senderIds");
		}
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(context.getPackageName().getBytes("UTF-8"));
			md.update(String.join(",", senderIds).getBytes("UTF-8"));
			return new BigInteger(1, md.digest()).toString(16);
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
