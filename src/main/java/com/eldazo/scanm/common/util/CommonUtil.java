/*
 * Static helpers for an Android app: reading and writing preferences, alert dialogs, unit
 * conversion, device and network checks, and lookups on scan results. Most getters and setters
 * share the default SharedPreferences, while string sets live in a private preferences file named
 * after their own key; blockingDotListCheck reads two such sets and writes one back. The online
 * check tests the active network's type and then runs an HTTP probe on a worker thread that the
 * caller joins, so isOnline blocks until the probe ends. Most methods catch exceptions, log them
 * and return a default, false or null. Dialog button callbacks run later, outside those try
 * blocks.
 */
package com.eldazo.scanm.common.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.Nullable;

import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;
import com.eldazo.scanm.R;
import com.eldazo.scanm.service.wrapper.listener.AlertConfirmListener;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonUtil {

	// 코레일 출발역/도착역
	public static boolean IS_CHECK_TICKET;
	public static String KTX_START_POINT_KR;
	public static String KTX_START_POINT_EN;
	public static String KTX_FINISH_POINT_KR;
	public static String KTX_FINISH_POINT_EN;

	/**
	 * Picks 1 or 2 with equal odds from Math.random, mapping 1 to "M" and 2 to "F".
	 */
	public static String getGender() {
		int res = (int) (Math.random() * 2) + 1;
		return res == 1 ? "M" : "F";
	}

	/**
	 * (int)(Math.random() * 65) yields 0 to 64, so the returned age string falls between "15" and
	 * "79" inclusive.
	 */
	public static String getAge() {
		return String.valueOf((int) (Math.random() * 65) + 15);
	}

	/**
	 * Converts dp using the display density and truncates toward zero: at density 2.75, 10 dp
	 * gives 27.5 and returns 27.
	 */
	public static int changeDpToPixel(Context c, int dp) {
		Resources r = c.getResources(); float px = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()); return (int)px;
	}

	/**
	 * Shows a one-button dialog that only the confirm button closes. An empty title becomes a
	 * single space, so the check below depends only on msg, and a null or empty msg shows nothing.
	 * A null title throws at equals, and the catch logs it.
	 */
	public static void showMsg(Context c, String title, String msg) {
		try {
			if (title.equals("")) title = " ";
			if (!title.isEmpty() && (msg != null && !msg.isEmpty())) {
				Log.i("CommonUtil", "Title: " + title + ", Msg: " + msg);
				AlertDialog dialog = new AlertDialog.Builder(c)
						.setTitle(title)
						.setMessage(msg)
						.setPositiveButton(c.getString(R.string.confirm), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) { if (dialog != null) dialog.dismiss(); }})
						.create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
		} catch (Exception e) { Log.e("CommonUtil", "showMsg", e); }
	}

	/**
	 * Works like the plain showMsg, but the confirm button calls listener.onPositiveButtonClick
	 * before dismissing. That click runs after this method returns and outside the try, so a null
	 * listener throws at click time instead of being logged here.
	 */
	public static void showMsg(Context c, String title, String msg, final AlertConfirmListener listener) {
		try {
			if (title.equals("")) title = " ";
			if (!title.isEmpty() && (msg != null && !msg.isEmpty())) {
				Log.i("CommonUtil", "Title: " + title + ", Msg: " + msg);
				AlertDialog dialog = new AlertDialog.Builder(c)
						.setTitle(title)
						.setMessage(msg)
						.setPositiveButton(c.getString(R.string.confirm), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) { if (dialog != null) {listener.onPositiveButtonClick();dialog.dismiss();}}})
						.create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
		} catch (Exception e) { Log.e("CommonUtil", e.toString()); }
	}

	/**
	 * Opens a root shell through su and writes sysfs commands that export GPIO 100, set it as an
	 * output and drive it high. 1200 ms later a posted task drives it low and exits the shell. new
	 * Handler() binds to the calling thread's Looper, so the caller's thread must have one.
	 */
	public static void odroidSignalRelay() {
		try {
			Process process = Runtime.getRuntime().exec("su");
			final DataOutputStream outputStream = new DataOutputStream(process.getOutputStream());
			outputStream.writeBytes("echo 100 > /sys/class/gpio/export\n");
			outputStream.flush();
			outputStream.writeBytes("echo out > /sys/class/gpio/gpio100/direction\n");
			outputStream.flush();
			outputStream.writeBytes("echo 1 > /sys/class/gpio/gpio100/value\n");
			outputStream.flush();
			// The shell's stream stays open and the Runnable captures it, so the second half of
			// the pulse goes to the same root process.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						outputStream.writeBytes("echo 0 > /sys/class/gpio/gpio100/value\n");
						outputStream.flush();
						outputStream.writeBytes("exit\n");
						outputStream.flush();
					} catch (Exception e) {
						Log.e("CommonUtil", "RUNTIME : " + e.getMessage());
					}
				}
			},1200);
		} catch (IOException e) { e.printStackTrace(); }
	}

	/**
	 * Maps status codes to fixed names. Any code not listed, for example 418, yields
	 * "UNKNOWN_ERROR".
	 */
	public static String getErrMsg(int errCode) {
		String errMsg = "UNKNOWN_ERROR";
		switch (errCode) {
			case 200:
				errMsg = "SUCCESS";
				break;
			case 100:
				errMsg = "MODULE_INIT_SUCCESS";
				break;
			case 204:
				errMsg = "NO_MEDIA_CONTENT";
				break;
			case 201:
				errMsg = "REQUEST_SUCCESS_FOR_WAIT";
				break;
			case 410:
				errMsg = "RESOURCE_RELEASE";
				break;
			case 429:
				errMsg = "DUPLICATE_REQUEST";
				break;
			case 500:
				errMsg = "INTERNAL_SERVICE_ERROR";
				break;
			case 503:
				errMsg = "SERVICE_UNAVAILABLE";
				break;
			case 400:
				errMsg = "PARAM_MISSING";
				break;
			case 401:
				errMsg = "NOT_HAVE_PERMISSION";
				break;
			case 403:
				errMsg = "CANNOT_ACCESS_API_SERVICE";
				break;
			case 404:
				errMsg = "REQUESTED_SERVICE_NOT_EXIST";
				break;
		}
		return errMsg;
	}

	/**
	 * Reads the default SharedPreferences with no try, so a value stored under key with another
	 * type throws ClassCastException to the caller.
	 */
	public static boolean getReaderBoolean(Context C, String key, boolean defValue) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(C);
		return prefs.getBoolean(key, defValue);
	}

	/**
	 * A stored value is returned only when StringUtil.trimNumber of its decimal text is non-zero;
	 * otherwise defValue comes back, so a stored 0 reads back as defValue. A type mismatch is
	 * caught and also yields defValue.
	 */
	public static int getReaderInteger(Context C, String key, int defValue) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(C);
			int getPref = prefs.getInt(key, defValue);
			return StringUtil.trimNumber(Integer.toString(getPref)) != 0 ? getPref : defValue;
		} catch (Exception e) {
			Log.e("CommonUtil", e.toString());
			return defValue;
		}
	}

	/**
	 * commit writes synchronously, and its boolean result is ignored. true means only that no
	 * exception was thrown.
	 */
	public static boolean setReaderInteger(Context C, String key, int value) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(C);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(key, value);
			editor.commit();
			return true;
		} catch (Exception e) {
			Log.e("CommonUtil", e.toString());
			return false;
		}
	}

	/**
	 * A value that StringUtil.trimString turns into "" falls back to defValue, so storing "" and
	 * reading it back gives defValue.
	 */
	public static String getReaderString(Context C, String key, String defValue) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(C);
			String getPref = prefs.getString(key, defValue);
			return !StringUtil.trimString(getPref).equals("") ? getPref : defValue;
		} catch (Exception e) {
			Log.e("CommonUtil", e.toString());
			return defValue;
		}
	}

	/**
	 * Like setReaderInteger, returns true once commit has run without throwing, whatever commit
	 * itself returned.
	 */
	public static boolean setReaderBoolean(Context C, String key, boolean value) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(C);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(key, value);
			editor.commit();
			return true;
		} catch (Exception e) {
			Log.e("CommonUtil", e.toString());
			return false;
		}
	}

	/**
	 * Writes to the default preferences that getReaderString(Context, String, String) reads,
	 * including the "onlineCheckUrl" key that isOnline uses.
	 */
	public static boolean setReaderString(Context C, String key, String value) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(C);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(key, value);
			editor.commit();
			return true;
		} catch (Exception e) {
			Log.e("CommonUtil", e.toString());
			return false;
		}
	}

	/**
	 * Mutates and returns the map passed in. An empty map gets rnd1 mapped to 1. In a non-empty
	 * map, a key that is present is written back with its existing value, and a missing key leaves
	 * the map alone. Example: {} with 5 gives {5=1}, and {5=3} with 5 stays {5=3}. A null map, or
	 * a null value under the key, throws inside the try, and the method returns null.
	 */
	public static HashMap<Integer, Integer> toggleReadCount(HashMap<Integer, Integer> toggleHitCountMap, int rnd1) {
		try {
			Set<Integer> s = toggleHitCountMap.keySet();
			Iterator<Integer> iterator = s.iterator();
			int val = 1;
			Integer key = rnd1;
			if (s.size() > 0) {
				boolean found = false;
				while (iterator.hasNext()) {
					int keyNum = iterator.next();
					if (keyNum == rnd1) {
						// val comes from the stored value, so the put below rewrites the same
						// count.
						val = toggleHitCountMap.get(keyNum);
						found = true;
						break;
					}
				}
				// A key missing from a non-empty map leaves the map untouched
				if (!found) return toggleHitCountMap;
			}
			toggleHitCountMap.put(key, val);
			return toggleHitCountMap;
		} catch (Exception e) {
			Log.e("CommonUtil", e.toString());
			return null;
		}
	}

	/**
	 * Returns the bare language code, except for "zh", which gets the country appended, e.g.
	 * "zh-TW" against plain "ko". Any exception yields "en". getLangObject(Context, JSONArray)
	 * compares this string with "langCode".
	 */
	public static String getCurrentLanguage(Context C) {
		try {
			Locale locale = C.getResources().getConfiguration().locale;
			String lan = locale.getLanguage();
			return lan.equals("zh") ? lan + "-" + locale.getCountry() : lan;
		} catch (Exception e) { Log.e("CommonUtil", "getCurrentLanguage", e); }
		return "en";
	}

	/**
	 * Inclusive at both ends: with min 3 and max 5, Math.random() is scaled by 3, truncated to 0
	 * to 2 and shifted by 3, giving 3 to 5.
	 */
	public static int randomRange(int min, int max) {
		return (int) (Math.random() * ((max - min) + 1)) + min;
	}

	/**
	 * Needs a focused view. If getCurrentFocus() returns null, the NullPointerException is not
	 * caught here.
	 */
	public static void hideKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Uses the same blank-to-default rule as the three-argument overload, but reads the private
	 * preferences file named prefsName instead of the default one.
	 */
	public static String getReaderString(Context C, String prefsName, String key, String defValue) {
		try {
			SharedPreferences prefs = C.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
			String getPref = prefs.getString(key, defValue);
			return !StringUtil.trimString(getPref).equals("") ? getPref : defValue;
		} catch (Exception e) {
			Log.e("CommonUtil", e.toString());
			return defValue;
		}
	}

	/**
	 * Pairs with the four-argument getReaderString; both use the same named private file.
	 */
	public static boolean setReaderString(Context C, String prefsName, String key, String value) {
		try {
			SharedPreferences prefs = C.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(key, value);
			editor.commit();
			return true;
		} catch (Exception e) {
			Log.e("CommonUtil", e.toString());
			return false;
		}
	}

	/**
	 * The preferences file and the entry share the name key, as in setReaderStringSet. Returns
	 * null when nothing is stored. SharedPreferences owns the returned set, so a caller that
	 * changes it must copy it first, as blockingDotListCheck does.
	 */
	public static Set<String> getReaderStringSet(Context C, String key) {
		try {
			SharedPreferences prefs = C.getSharedPreferences(key, Context.MODE_PRIVATE);
			return prefs.getStringSet(key, null);
		} catch (Exception e) {
			Log.e("CommonUtil", e.toString());
			return null;
		}
	}

	/**
	 * Stores set under key in a file also named key, so getReaderStringSet(C, key) reads it back.
	 */
	public static boolean setReaderStringSet(Context C, String key, Set<String> set) {
		try {
			SharedPreferences prefs = C.getSharedPreferences(key, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putStringSet(key, set);
			editor.commit();
			return true;
		} catch (Exception e) {
			Log.e("CommonUtil", e.toString());
			return false;
		}
	}

	/**
	 * Does a blocking HTTP fetch and decode. On the main thread Android throws
	 * NetworkOnMainThreadException, which this IOException catch does not handle. Returns null on
	 * an IOException or when BitmapFactory cannot decode the stream. The connection is
	 * disconnected after the stream closes, even on failure.
	 */
	@Nullable
	public static Bitmap getBitmapFromURL(String strURL) {
		try {
			URL url = new URL(strURL);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			try (InputStream inputStream = connection.getInputStream()) {
				return BitmapFactory.decodeStream(inputStream);
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Shows a two-button dialog that neither Back nor an outside touch can close, so the user must
	 * answer. Yes calls onPositiveButtonClick and then dismisses; No calls onNegativeButtonClick
	 * and then cancels. The title is set on the created dialog, not on the builder.
	 */
	public static void showConfirmMsg(final Context c, String title, String msg, final AlertConfirmListener listener) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(c);
			builder.setMessage(msg).setCancelable(false).setPositiveButton(c.getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					listener.onPositiveButtonClick();
					dialog.dismiss();
				}
			}).setNegativeButton(c.getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					listener.onNegativeButtonClick();
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.setTitle(title);
			alert.setCanceledOnTouchOutside(false);
			alert.show();
		} catch (Exception e) {
			Log.e("CommonUtil", e.toString());
		}

	}

	/**
	 * Divides by densityDpi / 160 with no rounding, so at 480 dpi, 90 px becomes 30 dp. This uses
	 * densityDpi, while changeDpToPixel uses applyDimension and truncates.
	 */
	public static float convertPixelsToDp(float px,Context C){
		DisplayMetrics metrics = C.getResources().getDisplayMetrics();
		return px / (metrics.densityDpi / 160f);
	}

	/**
	 * Inverse of convertPixelsToDp: at 480 dpi, 10 dp gives 30.0 px.
	 */
	public static float convertDpToPixel(float dp,Context C){
		DisplayMetrics metrics = C.getResources().getDisplayMetrics();
		return dp * (metrics.densityDpi / 160f);
	}

	/**
	 * Builds "Android " plus Build.VERSION.RELEASE, then appends "(NAME), API n" for each
	 * Build.VERSION_CODES constant whose value equals SDK_INT, found by reflection. The one-letter
	 * names L, M and N are spelled out first, so with SDK_INT 23 the suffix is "(MARSHMALLOW), API
	 * 23". If two constants share that value, each appends its own segment.
	 */
	public static String getDeviceOS() {
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("Android ").append(android.os.Build.VERSION.RELEASE);
		Field[] fields = Build.VERSION_CODES.class.getFields();
		for ( Field field : fields ) {
			String fieldName = field.getName();
			if(fieldName.toUpperCase().equals("L")){
				fieldName = "LOLLIPOP";
			}else if(fieldName.toUpperCase().equals("M")){
				fieldName = "MARSHMALLOW";
			}else if(fieldName.toUpperCase().equals("N")){
				fieldName = "NOUGAT";
			}

			int fieldValue = -1;
			// The fields are static, so getInt ignores the instance argument. A failed read leaves
			// -1, which no SDK_INT equals.
			try { fieldValue = field.getInt(new Object()); } catch (IllegalArgumentException e) { e.printStackTrace(); } catch (IllegalAccessException e) { e.printStackTrace(); } catch (NullPointerException e) { e.printStackTrace(); }
			if ( fieldValue == Build.VERSION.SDK_INT ) { strBuf.append("(").append(fieldName).append("), ").append("API ").append(fieldValue); }
		}
		return strBuf.toString();
	}

	/**
	 * Divides the notification stream's current volume by the music stream's maximum. makeSound
	 * uses only whether the result is zero.
	 */
	public static float getSystemVolume(Context C) {
		AudioManager audio = (AudioManager) C.getSystemService(Context.AUDIO_SERVICE);
		return (float) audio.getStreamVolume( AudioManager.STREAM_NOTIFICATION )/ audio.getStreamMaxVolume (AudioManager.STREAM_MUSIC);
	}

	@SuppressLint("MissingPermission")
	public static void makeSound(Context C, boolean isSound, boolean isVibrate) {
		try {
			if (isVibrate) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					((Vibrator) C.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE), new AudioAttributes.Builder()
							.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
							.setUsage(AudioAttributes.USAGE_ALARM)
							.build());
				} else {
					((Vibrator) C.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
				}
			}

			// SoundPool.load is asynchronous, so playback waits for the load-complete callback; a
			// play right after load could find the sample not ready. Each call makes a new
			// one-stream pool.
			if (isSound && getSystemVolume(C) != 0) {
				SoundPool soundPool = new SoundPool(1, AudioManager.STREAM_ALARM, 0);
				final int soundId = soundPool.load(C, R.raw.received1, 1);
				soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
					@Override
					public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
						soundPool.play(soundId, 1, 1, 1, 0, 1f);
					}
				});
			}
		} catch (Exception e) {
			Log.e("CommonUtil", e.toString());
		}
	}

	/**
	 * Returns the entry whose "langCode" equals getCurrentLanguage, or the first entry when none
	 * matches. An empty array, or an entry before the match that lacks "langCode", throws a
	 * JSONException and yields null.
	 */
	@Nullable
	public static JSONObject getLangObject(Context C, JSONArray readerObject) {
		try {
			int langIdx = 0;
			for(int i=0; i < readerObject.length(); i++) {
				if (CommonUtil.getCurrentLanguage(C).equals(readerObject.getJSONObject(i).getString("langCode"))) {
					langIdx = i;
					break;
				}
			}
			return readerObject.getJSONObject(langIdx);
		} catch (Exception e) {
			Log.e("CommonUtil", "getLangObject", e);
			return null;
		}
	}

	/**
	 * Does the same lookup with an explicit language: the first match wins, and index 0 is the
	 * fallback. A null language, an empty array or a missing "langCode" returns null.
	 */
	@Nullable
	public static JSONObject getLangObject(JSONArray readerObject, String language) {
		try {
			for (int i = 0; i < readerObject.length(); i++) {
				if (language.equals(readerObject.getJSONObject(i).getString("langCode"))) return readerObject.getJSONObject(i);
			}
			return readerObject.getJSONObject(0);
		} catch (Exception e) { Log.e("CommonUtil", "getLangObject", e); }
		return null;
	}

	/**
	 * Takes the probe URL from the default preference "onlineCheckUrl"; when it is blank,
	 * CheckConnect uses its built-in address. Blocks until the probe thread finishes.
	 */
	public static boolean isOnline(Context C) {
		return hasInternetConnection((ConnectivityManager) C.getSystemService(Context.CONNECTIVITY_SERVICE), getReaderString(C, "onlineCheckUrl", ""));
	}

	/**
	 * Same as the Context overload. An Activity argument selects this one, and it behaves
	 * identically.
	 */
	public static boolean isOnline(Activity C) {
		return hasInternetConnection((ConnectivityManager) C.getSystemService(Context.CONNECTIVITY_SERVICE), getReaderString(C, "onlineCheckUrl", ""));
	}

	/**
	 * Has two gates: the active network must be Wi-Fi, mobile or Ethernet and connected or
	 * connecting, and then an HTTP probe must answer. The probe runs on its own thread, but join
	 * makes the call synchronous, bounded by the probe's 1000 ms connect and read timeouts. A null
	 * ConnectivityManager raises a NullPointerException, which counts as offline.
	 */
	private static boolean hasInternetConnection(ConnectivityManager conn, String checkUrl) {
		CheckConnect checkConnect;
		try {
			NetworkInfo activeNetwork = conn.getActiveNetworkInfo();
			if (activeNetwork == null) return false;
			boolean isOk = (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI && activeNetwork.isConnectedOrConnecting()) || (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE && activeNetwork.isConnectedOrConnecting()) || (activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET && activeNetwork.isConnectedOrConnecting());
			if (!isOk) return false;
			checkConnect = new CheckConnect(checkUrl); checkConnect.start();
		} catch (NullPointerException e) { return false; }
		// join also makes the worker's write to success visible here before isSuccess reads it.
		try { checkConnect.join(); return checkConnect.isSuccess(); } catch (Exception e) { Log.e("CommonUtil", e.toString()); return false; }
	}

	/**
	 * Probe thread for hasInternetConnection. Its url falls back to CONNECTION_CONFIRM_CLIENT_URL
	 * when the given one is blank after trimming, so with no "onlineCheckUrl" setting it targets
	 * that address.
	 */
	private static class CheckConnect extends Thread {
		private String url;
		public static final String CONNECTION_CONFIRM_CLIENT_URL = "https://www.online-check.example/onlineChecker.html";
		/**
		 * Starts false and becomes true only when run gets HTTP 200 or 204; any other status,
		 * including a redirect, counts as offline.
		 */
		private boolean success;

		public CheckConnect(String url) {
			this.url = StringUtil.trimString(url).equals("") ? CONNECTION_CONFIRM_CLIENT_URL : url;
		}

		public boolean isSuccess()
		{
			return success;
		}

		@Override
		public void run() {
			// urlc is declared outside the try so that it is disconnected whether the request
			// succeeded or threw.
			HttpURLConnection urlc = null;
			try {
				urlc = (HttpURLConnection) new URL(url).openConnection();
				urlc.setRequestProperty("User-Agent", "Android");
				urlc.setConnectTimeout(1000);
				urlc.setReadTimeout(1000);
				urlc.connect();
				int httpCode = urlc.getResponseCode();
				success = (httpCode == HttpURLConnection.HTTP_NO_CONTENT || httpCode == HttpURLConnection.HTTP_OK);
			} catch (Exception e) { Log.e("CommonUtil", e.toString()); success = false; }
			if (urlc != null) { urlc.disconnect(); }
		}
	}

	/**
	 * Decides the action for a scanned dot. With no stored "blockDotList", or no case-insensitive
	 * match, it returns SKIP, and a match consumes one random action from "blockActionHistory".
	 * When a list is stored, dot must be non-null, since nothing here catches the
	 * NullPointerException.
	 */
	public static Credentials.BLOCK_TYPE blockingDotListCheck(Context C, String dot) {
		Set<String> blockedDotList = getReaderStringSet(C, "blockDotList");
		if (blockedDotList == null) return Credentials.BLOCK_TYPE.SKIP;
		String[] list = blockedDotList.toArray(new String[blockedDotList.size()]);
		boolean findDotResult = false;
		for (String item : list) {
			if (dot.equalsIgnoreCase(item)) {
				findDotResult = true;
				break;
			}
		}
		if (findDotResult) {
			Set<String> blockedActionHistory = getReaderStringSet(C, "blockActionHistory");
			// A missing or empty history falls back to just "noaction". Example: with history
			// {"warn","skip"}, one hit may return WARN and store {"skip"}, the next returns SKIP
			// and stores {}, and each later hit returns NOACTION until the history is rewritten.
			if (blockedActionHistory == null || blockedActionHistory.size() == 0) {
				blockedActionHistory = new HashSet<String>() {
					{
						add("noaction");
					}
				};
				Collections.shuffle(Arrays.asList(blockedActionHistory));
			}
			// Take one remaining action at random and drop it from the stored history
			String[] actionList = blockedActionHistory.toArray(new String[blockedActionHistory.size()]);
			String selectedActionType;
			if (blockedActionHistory.size() == 1) {
				selectedActionType = actionList[0];
			} else {
				// Truncating Math.random() * size gives a uniform index from 0 to size - 1.
				int selectedActionTypeIndex = (int) (Math.random() * blockedActionHistory.size());
				selectedActionType = actionList[selectedActionTypeIndex];
			}
			// Each match consumes one action and writes the shrunken set back. Repeated hits on
			// blocked dots work through the stored actions until none remain. The set is copied
			// first: the preferences skip a write of the very set they handed out.
			blockedActionHistory = new HashSet<String>(blockedActionHistory);
			blockedActionHistory.remove(selectedActionType);
			setReaderStringSet(C, "blockActionHistory", blockedActionHistory);
			// Any action string other than the four listed maps to SKIP.
			switch(selectedActionType){
				case "unknown":
					return Credentials.BLOCK_TYPE.UNKNOWN;
				case "noaction":
					return Credentials.BLOCK_TYPE.NOACTION;
				case "warn":
					return Credentials.BLOCK_TYPE.WARN;
				case "skip":
					return Credentials.BLOCK_TYPE.SKIP;
				default:
					return Credentials.BLOCK_TYPE.SKIP;
			}
		}
		return Credentials.BLOCK_TYPE.SKIP;
	}

	/**
	 * Builds an explicit intent for an auto-start settings screen chosen by Build.MANUFACTURER
	 * and, if some activity resolves it, asks the user whether to open it. Either answer stores
	 * "Y" under "ChinaPhoneAutoStart" in the default preferences; only Yes launches the screen.
	 * When no manufacturer matches, the intent has no component.
	 */
	public static void autoStartPermissionCheck(final Context C) {
		try {
			String manufacturer = Build.MANUFACTURER; ComponentName cn; Intent intent = new Intent();
			if ("xiaomi".equalsIgnoreCase(manufacturer)) {
				cn = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"); intent.setComponent(cn);
			} else if ("oppo".equalsIgnoreCase(manufacturer)) {
				cn = new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"); intent.setComponent(cn);
			} else if ("vivo".equalsIgnoreCase(manufacturer)) {
				cn = new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"); intent.setComponent(cn);
			} else if ("Letv".equalsIgnoreCase(manufacturer)) {
				cn = new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"); intent.setComponent(cn);
			} else if ("Honor".equalsIgnoreCase(manufacturer)) {
				cn = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"); intent.setComponent(cn);
			}
			// The dialog appears only when at least one activity matches, so a device without the
			// target screen shows nothing.
			List<ResolveInfo> infos = C.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			if (infos.size() > 0) {
				CommonUtil.showConfirmMsg(C, C.getString(R.string.alarm), C.getString(R.string.check_autostart_msg), new AlertConfirmListener() {
					@Override
					public void onPositiveButtonClick() {
						// Runs when the user taps Yes, after this method has returned, so an
						// exception from startActivity is not caught by the surrounding try.
						C.startActivity(intent);
						CommonUtil.setReaderString(C, "ChinaPhoneAutoStart", "Y");
					}

					@Override
					public void onNegativeButtonClick() {
						CommonUtil.setReaderString(C, "ChinaPhoneAutoStart", "Y");
					}
				});
			}
		} catch (Exception e) { Log.e("CommonUtil", e.toString()); }
	}

	public static String getCompany() {
		return "EXAMPLECORP";
	}

	/**
	 * Picks a token round-robin, using toggleNum modulo the token count as the index. Example: a
	 * tokenizer over "a|b|c" with "|" as the delimiter and toggleNum 7 gives 7 % 3 = 1, so "b".
	 * The tokenizer is used up, so a second call with it finds zero tokens, divides by zero and
	 * returns null. A negative toggleNum gives a negative index and also returns null.
	 */
	public static String getToggleUrl(int toggleNum, StringTokenizer urlToken) {
		try {
			int maxToggle = urlToken.countTokens();
			int index =  toggleNum%maxToggle;
			int tokenCount = 0;
			String[] tokens = new String[urlToken.countTokens()];
			while(urlToken.hasMoreTokens()) { tokens[tokenCount] = urlToken.nextToken(); tokenCount++; }
			return tokens[index];
		} catch (Exception e) { Log.e("CommonUtil", e.toString()); }
		return null;
	}

	/**
	 * Returns the installed versionName, or "" when the package lookup fails.
	 */
	public static String getAppVersion(Context c) {
		String version = "";
		try {
			PackageInfo i = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
			version = i.versionName;
			return version;
		} catch (PackageManager.NameNotFoundException e) { Log.e("CommonUtil", "", e); }
		return version;
	}

	/**
	 * Returns true when a launcher activity's package name starts with packageName, so "com.a"
	 * also matches "com.ab". Apps without a launcher activity are not seen. A failure during the
	 * scan returns false.
	 */
	public static boolean getPackageList(Context C, String packageName) {
		boolean installed = false;
		PackageManager pm = C.getPackageManager();
		Intent i = new Intent(Intent.ACTION_MAIN, null);
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> availableActivities = pm.queryIntentActivities(i, 0);
		try { for (int j = 0; j < availableActivities.size(); j++) { if (availableActivities.get(j).activityInfo.packageName.startsWith(packageName)) { installed = true; break; }} } catch (Exception e) { return installed; }
		return installed;
	}

	/**
	 * Does the same prefix scan as getPackageList and gives the same results.
	 */
	public static boolean checkAppInstalled(Context c, String packageName) {
		boolean installed = false;
		PackageManager pm = c.getPackageManager();
		Intent i = new Intent(Intent.ACTION_MAIN, null);
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> availableActivities = pm.queryIntentActivities(i, 0);
		try { for (int j = 0; j < availableActivities.size(); j++) { if (availableActivities.get(j).activityInfo.packageName.startsWith(packageName)) { installed = true; break; }} } catch (Exception e) { return installed; }
		return installed;
	}

	/**
	 * Returns a name card code as a string, "1" by default. The id is parsed into a Payload to
	 * test its symbology mask; when that passes, the trimmed id is compared with a fixed list
	 * whose entries map to "2" through "17". One listed id is excluded on purpose and, like any
	 * unknown id or a parse failure, yields "1".
	 */
	public static String getNameCardByScanId(String strId) {
		String value = "1";
		try {
			Payload payload = new Payload(strId);
			long symbology = payload.getSymbology().getBitmaskValue();
			// Only payloads without the 0x1000000 symbology bit map to a name card code
			boolean lacksFlag = (symbology & BaseReader.All_Audio_Readers) == 0;
			if (lacksFlag && !StringUtil.trimString(strId).equals("GC41.KE.WOM1.v5.0001DDCB")) {
				if (StringUtil.trimString(strId).equals("GC41.KE.WOM1.v5.0001DDCC")) {value = "2";} else if (StringUtil.trimString(strId).equals("GC41.KE.WOM1.v5.0001DDCD")) {value = "3";} else if (StringUtil.trimString(strId).equals("GC41.KE.WOM1.v5.0001DDD0")) {value = "4";} else if (StringUtil.trimString(strId).equals("GC41.KE.WOM1.v5.0001DDD4")) {value = "5";} else if (StringUtil.trimString(strId).equals("GC41.KE.WOM1.v5.0001DDCE")) {value = "6";} else if (StringUtil.trimString(strId).equals("GC41.KE.WOM1.v5.0001DDD3")) {value = "7";} else if (StringUtil.trimString(strId).equals("GC41.KE.WOM1.v5.0001DDCF")) {value = "8";} else if (StringUtil.trimString(strId).equals("GC41.KE.WOM1.v5.0001DDD2")) {value = "9";} else if (StringUtil.trimString(strId).equals("GC41.KE.WOM1.v5.0001DDD1")) {value = "10";} else if (StringUtil.trimString(strId).equals("GC41.KE.WOM1.v5.0001B5FB")) {value = "11";} else if (StringUtil.trimString(strId).equals("GC41.KE.WOM1.v5.0001B5FA")) {value = "12";} else if (StringUtil.trimString(strId).equals("GC41.KE.WOM1.v5.0001B0CF")) {value = "13";} else if (StringUtil.trimString(strId).equals("GC41.KE.WOM1.v5.0001B0C8")) {value = "14";} else if (StringUtil.trimString(strId).equals("GC41.KE.WOM1.v5.0001B0CC")) {value = "15";} else if (StringUtil.trimString(strId).equals("GC41.KE.WOM1.v5.0001B0CE")) {value = "16";} else if (StringUtil.trimString(strId).equals("GC41.KE.WOM1.v5.0001B0CD")) {value = "17";}
			}
		} catch (Exception e) { Log.e("CommonUtil", "getNameCardUserCodeByScanId", e); return "1"; }
		return value;
	}
}
