/*
 * Replaces the process-wide uncaught exception handler so that a crash is logged, shown to the
 * user as a toast and described with package version and Build fields. The report is uploaded
 * through ReportManager and also written to a text file on external storage, after which the
 * process is killed. The single eager instance must get init with a Context before any crash,
 * because uncaughtException and saveCrashReport both dereference that context. Crash details
 * collect in one Properties map: uncaughtException fills it, and saveCrashReport turns it into the
 * report body.
 */
package com.evdavan.sdk.report;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

/**
 * 捕获全局异常的处理类
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

	/** 单例实例 */
	private static CrashHandler instance = new CrashHandler();

	/** 系统默认的错误处理 */
	private Thread.UncaughtExceptionHandler defaultHandler;

	/** 用于保存错误信息的键值对 */
    private Properties crashInfo;

	/** 环境上下文 */
	Context context;

	// 保证只有一个CrashHandler实例
	private CrashHandler() {
        this.crashInfo = new Properties();
	}

	// 获取CrashHandler实例 ,单例模式
	public static CrashHandler getInstance() {
		return instance;
	}
	/**
	 * 将异常栈转化为字符串
	 * @param t
	 * @return 返回异常堆栈信息
	 */
	private static String stackTraceToString(Throwable t) {
		if (t == null) {
			return "No Exception";
		}
		StringWriter sw = new StringWriter();
		PrintWriter out = new PrintWriter(sw);
		t.printStackTrace(out);
		return sw.toString();
	}

	/**
	 * 保存错误信息到文件中
	 * 
	 * @param ex
	 * @return 返回报告文件路径,写入失败时为null
	 */
	private String saveCrashReport(Throwable ex) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		ex.printStackTrace(pw);
		// Each cause in the chain is printed again on its own after the top-level trace, so the
		// body holds the full trace followed by the trace of every nested cause.
		for (Throwable cause = ex.getCause(); cause != null; cause = cause
				.getCause()) {
			cause.printStackTrace(pw);
		}
		String result = sw.toString();
		pw.close();
		// Hyphens instead of colons in the time part let the same string serve both as the
		// CURRENT_TIME value and as the report file name.
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
		String date = sDateFormat.format(new Date());
		this.crashInfo.put("CURRENT_TIME", date);
		this.crashInfo.put("STACK_TRACE", result);
		StringBuilder reportBody = new StringBuilder();
		for (Map.Entry<Object, Object> entry : this.crashInfo.entrySet()) {
			reportBody.append(entry.getKey()).append("=")
					.append(entry.getValue()).append("\n");
		}
		// The upload is queued on an AsyncTask and returns at once; the local file write below
		// runs regardless of its outcome.
		ReportManager.getInstance().sendCompressedReport(this.context,
				reportBody.toString());
		String reportFilePath = null;
		try {
			// 外部存储卡路径
			File sdCard = Environment.getExternalStorageDirectory();
			// The file goes into a folder named after the package, and missing parent folders are
			// created first; any failure in this block is logged and leaves the returned path
			// null.
			File reportFile = new File(sdCard + "/"
					+ this.context.getPackageName() + "/" + date + ".txt");
			if (!reportFile.getParentFile().exists()) {
				reportFile.getParentFile().mkdirs();
			}
			try (FileOutputStream trace = new FileOutputStream(reportFile)) {
				trace.write(reportBody.toString().getBytes());
			}
			reportFilePath = reportFile.getPath();
		} catch (Exception e) {
			Logger.error("CrashHandler", "an error occured while writing report file...", e);
		}
		return reportFilePath;
	}

	public final void init(Context context) {
		this.context = context;
		// A second call would capture this instance itself as the saved previous handler.
		this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public final void uncaughtException(Thread thread, Throwable ex) {
		if (ex != null) {
			Logger.info("CrashHandler", stackTraceToString(ex));
            // A toast needs a thread with a Looper, so a fresh thread prepares one and loops to
            // show the message while the crashing thread goes on collecting data.
            new Thread() {
                @Override
                public final void run() {
                    Looper.prepare();
                    ToastUtil.show(CrashHandler.this.context ,"对不起，程序出错了，请重试。");
                    Looper.loop();
                }
            }.start();
            Logger.info("CrashHandler", stackTraceToString(ex));
            Context context = this.context;
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
                        PackageManager.GET_ACTIVITIES);
                if (pi != null) {
                    // A null versionName is replaced because Properties, being a Hashtable,
                    // rejects null values.
                    String versionName = pi.versionName == null ? "not set"
                            : pi.versionName;
                    this.crashInfo.put("versionName", versionName);
                    this.crashInfo.put("versionCode", pi.versionCode);
                }
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error("CrashHandler", "Error while collect package info", e);
            }
            // Every declared Build field is read as a static value; the per-field catch means a
            // field that cannot be read or holds null is logged and skipped without stopping the
            // loop.
            Field[] fields = Build.class.getDeclaredFields();
            int count = fields.length;
            for (int i = 0; i < count; i++) {
                Field field = fields[i];
                try {
                    field.setAccessible(true);
                    this.crashInfo.put(field.getName(), field.get(null));
                    Logger.debug("CrashHandler",
                            field.getName() + " : " + field.get(null));
                } catch (Exception e) {
                    Logger.error("CrashHandler", "Error while collect crash info", e);
                }
            }
            this.crashInfo.put("VERSION_CODES.BASE", Build.VERSION_CODES.BASE);
            this.crashInfo.put("SDK", Build.VERSION.SDK);
            this.crashInfo.put("VERSION.RELEASE", Build.VERSION.RELEASE);
			String reportPath = saveCrashReport(ex);
			Logger.debug("CrashHandler", "lib project crashed, message saved to:" + reportPath);
		}

		try {
			// The pause runs even when ex is null and gives the toast thread and the queued upload
			// three seconds before the process is killed and exits with status 10.
			Thread.sleep(3000L);
		} catch (InterruptedException e) {
			Logger.error("CrashHandler", "Error : ", e);
		}
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(10);
	}
}
