/*
 * Writes an uncaught exception to a timestamped text file under the app's files/crash directory,
 * starts CrashActivity in a fresh task, then hands the exception on to the previous handler. The
 * report holds the time, app version, SDK level, thread name, the masked exception text and each
 * masked stack frame.
 */
package ru.brateria;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class CrashReportHandler implements Thread.UncaughtExceptionHandler {
	private final android.content.Context context;
	/**
	 * Previous default handler, called last; may be null.
	 */
	private final Thread.UncaughtExceptionHandler fallback;

	public CrashReportHandler(BrateRiaApp app, Thread.UncaughtExceptionHandler fallback) {
		this.context = app.getApplicationContext();
		this.fallback = fallback;
	}

	@Override
	public final void uncaughtException(Thread thread, Throwable throwable) {
		try {
			File crashDir = new File(context.getFilesDir(), "crash");
			if (!crashDir.exists()) {
				crashDir.mkdirs();
			}
			// The millisecond timestamp in the name gives each crash its own file.
			File crashFile = new File(crashDir, "crash-" + System.currentTimeMillis() + ".txt");
			PrintWriter writer = new PrintWriter(new java.io.FileWriter(crashFile));
			java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US);
			writer.println("time=" + dateFormat.format(new java.util.Date()));
			writer.println("app=0.9.19");
			writer.println("android=" + android.os.Build.VERSION.SDK_INT);
			writer.println("thread=" + thread.getName());
			// Credentials, IP addresses and URLs are masked before writing
			String exceptionMessage = String
					.valueOf(throwable);
			exceptionMessage = exceptionMessage == null
					? ""
					: exceptionMessage
							.replaceAll("(?i)(authorization|token|password|secret)=[^\\s&]+", "$1=[removed]")
							.replaceAll("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b", "[ip]")
							.replaceAll("https?://[^\\s]+", "[url]");
			writer.println(exceptionMessage);
			StackTraceElement[] stackTraceElements = throwable.getStackTrace();
			// Each frame gets the same three replacements as the message.
			for (StackTraceElement element : stackTraceElements) {
				String stackString = String.valueOf(element);
				stackString = stackString == null
						? ""
						: stackString
								.replaceAll("(?i)(authorization|token|password|secret)=[^\\s&]+", "$1=[removed]")
								.replaceAll("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b", "[ip]")
								.replaceAll("https?://[^\\s]+", "[url]");
				writer.println(stackString);
			}
			writer.close();

			Intent intent = new Intent(this.context, CrashActivity.class);
			// NEW_TASK is required to start an activity from an application context, and
			// CLEAR_TASK drops the existing task stack.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			this.context.startActivity(intent);
			// Delays the fallback handler by 1.2 seconds after the activity start request.
			Thread.sleep(1200L);
		} catch (Exception ignored) {
		}
		// Any failure above is swallowed, so the previous handler still receives the exception.
		if (this.fallback != null) {
			this.fallback.uncaughtException(thread, throwable);
		}
	}
}
