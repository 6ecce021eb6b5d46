/*
 * Records the stack trace of an uncaught exception as a critical log entry, then passes the crash
 * on to the handler that was the default when this one was created.
 */
package com.lannotix.cloudapps.uitl;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	
	/**
	 * Unwrapping one level in the constructor is enough when each earlier instance did the same.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;
	
	public UncaughtExceptionHandler(Context ctx)
	{
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		// 服务每次启动都会重新安装，不要串接自己
		if(defaultHandler instanceof UncaughtExceptionHandler){
			defaultHandler = ((UncaughtExceptionHandler) defaultHandler).defaultHandler;
		}
	}
	
	// 记录崩溃日志后交给系统默认处理
	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		StringWriter sw = new StringWriter();
		ex.printStackTrace(new PrintWriter(sw));
		SystemUtil.PrintLog(SystemUtil.LOG_LEVEL_CRITICAL, sw.toString());
		if(defaultHandler != null){
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
