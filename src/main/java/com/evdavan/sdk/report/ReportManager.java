/*
 * Builds and caches one ReportInfo describing the device and network. Through ApiService it sends
 * three kinds of report on AsyncTask background threads: action logs with an optional account, a
 * startup device report, and crash text from CrashHandler that is gzip-compressed and
 * Base64-encoded. Device fields are gathered once, on first need, and later accesses refresh only
 * the network fields. init should run first, because getReportInfo and SendReportTask read the
 * context stored there.
 */
package com.evdavan.sdk.report;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.net.ApiService;
import com.evdavan.sdk.util.DeviceInfo;
import com.evdavan.sdk.util.NetworkHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public final class ReportManager {
	private static ReportManager instance = new ReportManager();

	private ReportInfo reportInfo;

	/** 环境上下文 */
	private Context context;

	private ReportManager() {
	}

	public static ReportManager getInstance() {
		return instance;
	}

	/**
	 * 压缩数据
	 * 
	 */
	private static byte[] compress(String str) {
		// Empty or null input returns null instead of a gzip stream.
		if (TextUtils.isEmpty(str)) {
			return null;
		}
		byte[] compressed = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			GZIPOutputStream gzout = new GZIPOutputStream(out);
			gzout.write(str.getBytes("utf-8"));
			// Closing the gzip stream before reading the buffer writes the remaining deflate data
			// and the gzip trailer; reading first would yield a truncated stream.
			gzout.close();
			compressed = out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return compressed;
	}

	private void fillReportInfo(Context context)
			throws PackageManager.NameNotFoundException {
		PackageInfo pi = context.getPackageManager().getPackageInfo(
				context.getPackageName(), 0);
		// A new ReportInfo replaces any earlier one, so every field, retryCount included, starts
		// over.
		this.reportInfo = new ReportInfo();
		this.reportInfo.setVersionName(pi.versionName);
		this.reportInfo.setDeviceId(DeviceInfo.getImei(context));
		this.reportInfo.setSubscriberId(DeviceInfo.getImsi(context));
		this.reportInfo.setMacAddress(DeviceInfo.getWifiMacAddress(context));
		this.reportInfo.setAndroidId(DeviceInfo.getAndroidId(context));
		this.reportInfo.setModel(Build.MODEL);
		this.reportInfo.setOsVersion(Build.VERSION.RELEASE);
		this.reportInfo.resetRetryCount();

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		this.reportInfo.setResolution(dm.widthPixels + "X" + dm.heightPixels);

		updateNetworkInfo(context);
	}

	private void updateNetworkInfo(Context context) {
		// Wi-Fi takes the IP from WifiManager, or the text no wifi when the service is absent;
		// mobile takes it from NetworkHelper.getLocalIpAddress; any other type leaves ip as it
		// was.
		if (NetworkHelper.getInstance(context).getNetworkType() == ConnectivityManager.TYPE_WIFI) {
			WifiManager wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			this.reportInfo.setIp((wifiManager == null)?"no wifi":intToIp(wifiManager.getConnectionInfo().getIpAddress()));
			this.reportInfo.setNetworkType("wifi");
		} else if (NetworkHelper.getInstance(context).getNetworkType() == ConnectivityManager.TYPE_MOBILE) {
			this.reportInfo.setIp(NetworkHelper.getLocalIpAddress());
			this.reportInfo.setNetworkType("cell");
		} else {
			this.reportInfo.setNetworkType("other");
		}
		this.reportInfo.setNetworkOperator(DeviceInfo.getOperatorName(context));
		String phoneNumber = DeviceInfo.getPhoneNumber(context);
		// A null number leaves the earlier value in place rather than clearing it.
		if (phoneNumber != null) {
			this.reportInfo.setPhoneNumber(phoneNumber);
		}
	}

	private static String intToIp(int i) {

		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF)
				+ "." + (i >> 24 & 0xFF);
	}

	public final void init(Context context) {
		this.context = context;
		// Device info is built only on the first successful init; later calls just replace the
		// stored context.
		if (this.reportInfo == null) {
			try {
				fillReportInfo(context);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	public final void sendReport(Context context, String action) {
		submitReport(context, action, null);
	}

	public final void submitReport(Context context, String action, Account account) {
		new SendReportTask(context, action, account).execute(new Void[0]);
	}


	public final ReportInfo getReportInfo() {
		// Uses the context saved by init; if the package lookup fails while nothing is cached,
		// reportInfo stays null and null is returned.
		if (this.reportInfo == null) {
			try {
				fillReportInfo(context);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			updateNetworkInfo(context);
		}
		return this.reportInfo;
	}

	public final void sendDeviceInfo(Context context) {
		new DeviceInfoTask(context).execute(new Void[0]);
	}

	public final void sendCompressedReport(final Context context, final String reportData) {
		new CompressedReportTask(context, reportData).execute(new Integer[0]);
	}

	private final class SendReportTask extends AsyncTask {
		private Context context;
		private String action;
		private Account account;

		SendReportTask(Context context, String action, Account account) {
			this.context = context;
			this.action = action;
			this.account = account;
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			try {
				// 设备信息使用管理器保存的上下文
				if (reportInfo == null) {
					// Device info comes from the manager's stored context, while the ApiService
					// call uses the context passed to this task.
					fillReportInfo(ReportManager.this.context);
				} else {
					updateNetworkInfo(ReportManager.this.context);
				}
				new ApiService(this.context).logStart(reportInfo, action, account);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	private final class DeviceInfoTask extends AsyncTask {
		private Context context;

		DeviceInfoTask(Context context) {
			this.context = context;
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			ApiService apiService = new ApiService(this.context);
            apiService.reportStartup();
			return null;
		}
	}

	private final class CompressedReportTask extends AsyncTask {
		private Context context;
		private String content;
		private Account account;

		CompressedReportTask(Context context, String content) {
			this.context = context;
			this.content = content;
			// Crash reports are always sent with a null account.
			this.account = null;
		}

		private Integer executeReport() {
			try {
				if (reportInfo == null) {
					// Unlike SendReportTask, this task builds and refreshes device info from its
					// own context, not the one stored by init.
					fillReportInfo(context);
				} else {
					updateNetworkInfo(context);
				}
				ApiService apiService = new ApiService(this.context);
				// The compressed bytes are Base64-encoded with DEFAULT flags, which wrap the
				// output with newlines, before reportError receives them.
				String encodedRet = new String(Base64.encode(compress(this.content), Base64.DEFAULT));
				apiService.reportError(reportInfo, encodedRet ,this.account);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			return executeReport();
		}
	}

}
