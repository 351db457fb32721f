package com.garvaza.myiphide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class Utils {

	/** Lower-case hex MD5 of the UTF-8 text. */
	static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
				hex.append(String.format(Locale.ENGLISH, "%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		}
	}

	/** The file's text without surrounding white space, or "" when it can't be read. */
	static String readFile(String path) {
		try {
			return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8).trim();
		} catch (Exception e) {
			return "";
		}
	}

	static String getFilesPath(Context context) {
		return context.getFilesDir().getAbsolutePath();
	}

	static void setExecutable(File file) {
		file.setExecutable(true, false);
	}

	/** "US,New York" gives the display name of the country code US. */
	static String get_country_name_by_location(String location) {
		String code = location.split(",")[0].trim();
		return new Locale("", code).getDisplayCountry();
	}

	/** "US,New York" gives "New York". */
	static String get_city_by_location(String location) {
		int comma = location.indexOf(',');
		return comma == -1 ? "" : location.substring(comma + 1).trim();
	}

	/** Opens the app's page in the store. */
	static void rateUs(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
		activity.startActivity(intent);
	}
}
