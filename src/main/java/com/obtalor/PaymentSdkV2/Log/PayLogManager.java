/*
 * Records one payment attempt as a JSON object in tmp.log under the files directory, then moves
 * finished records into the pay.log array and uploads each one to the pay-log endpoint.
 * startSession creates the record with a start time "bt". Each later call rereads tmp.log, adds a
 * field (mostly milliseconds since "bt") and writes the record back. send appends the record to
 * pay.log, deletes tmp.log and calls flush. flush posts each stored record on a thread pool and
 * removes it by its "bt" once the server accepts it.
 */
package com.obtalor.PaymentSdkV2.Log;

import android.content.Context;
import android.content.SharedPreferences;

import com.obtalor.PaymentSdkV2.PaymentJoy;
import com.obtalor.PaymentSdkV2.constants.UrlConfig;
import com.obtalor.PaymentSdkV2.utils.FileUtil;
import com.obtalor.gamecenter.sdk.offline.utils.ThreadPool;
import com.support.utils.Support;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayLogManager {

	/**
	 * Guards pay.log, so the read-modify-write steps in writeToFile, removeLog and removeLogs
	 * cannot interleave between the caller and pool threads.
	 */
	private static Lock mLogLock = new ReentrantLock();
	/**
	 * Guards tmp.log, but it is held only for each single read, write or delete, not across a
	 * session method's whole read-update-write.
	 */
	private static Lock mTmpLogLock = new ReentrantLock();

	private final static boolean flag = false;

	/**
	 * Builds the record from scratch instead of reading tmp.log, so no fields from an earlier
	 * session are carried over.
	 */
	public static void startSession(Context con, int cId, String price,
			String payType) {
		JSONObject json = new JSONObject();
		try {
			json.put("cId", cId);
			json.put("price", price);
			json.put("payT", payType);
			// "bt" is the base of every elapsed-time field and also serves as the record's key in
			// removeLog and removeLogs.
			json.put("bt", System.currentTimeMillis());
			SharedPreferences sharedPreferences = con.getSharedPreferences(
					con.getPackageName(), Context.MODE_PRIVATE);

			// MainActivity stores the game's start time, so "st" is the time played before
			// this payment.
			long time = sharedPreferences.getLong("startGameTimeSDK", 0);
			// With no stored start time, time is 0 and "st" becomes the full current epoch
			// milliseconds.
			json.put("st", System.currentTimeMillis() - time);
		} catch (Exception e) {
			e.printStackTrace();
		}
		writeToTmpFile(json);
	}

	public static void startOrider() {
		JSONObject json = readTmpJson();
		try {
			// Elapsed time since the session began: with bt=1000 and now=1350, "ot" is 350.
			json.put("ot", System.currentTimeMillis() - json.optLong("bt", 0));
		} catch (Exception e) {
			e.printStackTrace();
		}
		writeToTmpFile(json);
	}

	public static void addNetStatus(int status) {
		JSONObject json = readTmpJson();
		try {
			json.put("net", status);
		} catch (Exception e) {
			e.printStackTrace();
		}
		writeToTmpFile(json);
	}

	public static void setOriderId(String oId) {
		JSONObject json = readTmpJson();
		try {
			json.put("oId", oId);
			json.put("otr", System.currentTimeMillis() - json.optLong("bt", 0));
		} catch (Exception e) {
			e.printStackTrace();
		}
		writeToTmpFile(json);
	}

	public static void addRetStatus(int code, String msg) {
		JSONObject json = readTmpJson();
		try {
			json.put("code", code);
			json.put("cMsg", msg);
			json.put("rt", System.currentTimeMillis() - json.optLong("bt", 0));
		} catch (Exception e) {
			e.printStackTrace();
		}
		writeToTmpFile(json);
	}

	public static void startCheck(int i) {
		JSONObject json = readTmpJson();
		try {
			// startCheck(2) stores "c2", and endCheck(2) stores "c2r", both as milliseconds since
			// "bt".
			json.put("c" + i, System.currentTimeMillis() - json.optLong("bt", 0));
		} catch (Exception e) {
			e.printStackTrace();
		}
		writeToTmpFile(json);
	}

	public static void endCheck(int i) {
		JSONObject json = readTmpJson();
		try {
			json.put("c" + i + "r", System.currentTimeMillis() - json.optLong("bt", 0));
		} catch (Exception e) {
			e.printStackTrace();
		}
		writeToTmpFile(json);
	}

	public static void addError(String error) {
		JSONObject json = readTmpJson();
		try {
			// optString gives "" when "err" is absent, so the first error is stored bare and later
			// ones are joined: "a" then "b" gives "a#b".
			String errorStr = json.optString("err");
			if ("".equals(errorStr)) {
				errorStr = error;
			} else {
				errorStr = errorStr + "#" + error;
			}
			json.put("err", errorStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		writeToTmpFile(json);
	}

	public static void endSession(int coinAdded) {
		JSONObject json = readTmpJson();
		try {
			json.put("cc", coinAdded);
		} catch (Exception e) {
			e.printStackTrace();
		}
		writeToTmpFile(json);
	}

	/**
	 * The record is appended to pay.log before tmp.log is deleted. If writeToFile throws, the
	 * delete is skipped and the record stays in tmp.log.
	 */
	public static void send() {
		try {
			JSONObject json = readTmpJson();
			writeToFile(json);
			clearTmpFile();
			flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void flush() {
		// Moves any leftover tmp.log record into pay.log first, so it is uploaded in this same
		// pass.
		checkTmp();
		final Lock lock = mLogLock;
		JSONArray logs = null;
		lock.lock();
		try {
			logs = readLogs();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
		if (logs == null || logs.length() == 0) {
			return;
		}

		FALog.e("logs.length==" + logs.length());
		for (int i = 0; i < logs.length(); i++) {
			try {
				final JSONObject json = logs.getJSONObject(i);
				// Each record is uploaded by its own pool task. The loop does not wait, so flush
				// returns before any upload finishes.
				ThreadPool.getThreadPool().execute(new Runnable() {

					@Override
					public void run() {
						try {
							JSONArray jsar = new JSONArray();
							JSONObject jsr = new JSONObject();
							SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							jsr.put("paytime", sf.format(new Date()));
							jsr.put("chargeId", json.optString("cId", "0"));
							jsr.put("price", json.optString("price", "0"));
							jsr.put("type", json.optString("payT", "0"));
							jsr.put("paycode", json.optString("code", "0"));
							// The whole record goes in as a string. The summary fields above fall
							// back to "0" when the record lacks them.
							jsr.put("channelMsg", json.toString());

							jsar.put(jsr);

							JSONObject request = new JSONObject();
							request.put("type", "payJournal");
							request.put("paydata", jsar.toString());
							request.put("version", 2);
							FALog.i("PayLogManager send:  "+json.toString());
							String retData = new Support().post2(UrlConfig.URL_ADD_PAY_LOG, request);
							FALog.i("PayLogManager ret: "+retData);
							JSONObject reply = null;

							if (retData != null && !"".equals(retData)) {
								reply = new JSONObject(retData);
							}
							// Only a non-empty reply with a nonzero "status" deletes the record.
							// Otherwise it stays in pay.log and is sent again on the next flush.
							if (reply != null && reply.optInt("status", 0) != 0) {
								removeLog(json.optLong("bt", 0));
							}
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				});
			} catch (Exception e) {
			}

		}

	}

	/**
	 * A record without "oId" is discarded. One with an "oId" is marked "flag"=1 and appended to
	 * pay.log before tmp.log is deleted.
	 */
	private static void checkTmp() {
		JSONObject json = readTmpJson();
		if (json != null) {
			if ("".equals(json.optString("oId", ""))) {
				clearTmpFile();
			} else {
				try {
					json.put("flag", 1);
					writeToFile(json);
					clearTmpFile();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Both file paths are resolved from this context on every call.
	 */
	private static Context getContext() {
		return PaymentJoy.getActivity();
	}

	private static String getTmpPath() {
		return getContext().getFilesDir() + "/tmp.log";
	}

	private static String getLogPath() {
		return getContext().getFilesDir() + "/pay.log";
	}

	private static void writeToTmpFile(JSONObject json) {
		final Lock lock = mTmpLogLock;
		lock.lock();
		try {
			FileUtil.writeJSONObject(getTmpPath(), json);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
	}

	private static JSONObject readTmpJson() {
		final Lock lock = mTmpLogLock;
		JSONObject json = null;
		lock.lock();
		try {
			json = FileUtil.readJSONObject(new File(getTmpPath()));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
		return json;
	}

	private static void clearTmpFile() {
		final Lock lock = mTmpLogLock;
		lock.lock();
		try {
			File file = new File(getTmpPath());
			if (file.exists()) {
				file.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Rewrites the whole array with the new record appended. Exceptions are logged and rethrown,
	 * so send skips clearing tmp.log.
	 */
	private static void writeToFile(JSONObject json) throws Exception {
		final Lock lock = mLogLock;
		lock.lock();
		try {
			FALog.e("writeToFile");
			JSONArray array = readLogs();
			if (array == null) {
				array = new JSONArray();
			}
			array.put(json);
			FileUtil.writeJSONArray(getLogPath(), array);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			lock.unlock();
		}

	}

	/**
	 * Takes no lock itself, so callers hold mLogLock around it. Returns null when reading fails.
	 */
	private static JSONArray readLogs() {
		JSONArray array = null;
		try {
			array = FileUtil.readJSONArray(new File(getLogPath()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return array;
	}

	/**
	 * Keeps only the records whose "bt" is not in list. A record without "bt" reads as 0 and is
	 * dropped only if list contains 0.
	 */
	public static void removeLogs(ArrayList<Long> list) {
		final Lock lock = mLogLock;
		lock.lock();
		try {
			JSONArray array = readLogs();
			if (array == null) {
				return;
			}

			JSONArray temp = new JSONArray();
			for (int i = 0; i < array.length(); i++) {
				try {
					JSONObject json = array.getJSONObject(i);
					Long logId = json.optLong("bt");
					if (!list.contains(logId)) {
						temp.put(json);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			FileUtil.writeJSONArray(getLogPath(), temp);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}

	}

	/**
	 * Single-key version used by the upload tasks. Every record sharing that "bt" is removed, not
	 * just the first.
	 */
	private static void removeLog(long logId) {
		final Lock lock = mLogLock;
		lock.lock();
		try {
			JSONArray array = readLogs();
			if (array == null) {
				return;
			}

			JSONArray temp = new JSONArray();
			for (int i = 0; i < array.length(); i++) {
				try {
					JSONObject json = array.getJSONObject(i);
					if (json.optLong("bt") != logId) {
						temp.put(json);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			FileUtil.writeJSONArray(getLogPath(), temp);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
	}

}
