/*
 * A lazily created singleton module. Once a controller attaches, it queues the app set id job and
 * the install referrer job when their dependencies are present, and otherwise logs each missing
 * one.
 */
package com.kochava.measurement.google;

import android.content.Context;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.kochava.core.log.internal.ClassLoggerApi;

import controller.ControllerApi;

import logging.LoggerFactory;

import t1.GoogleApi;

import app.referrer.google.GoogleReferrerJob;

@AnyThread
public final class Google
	extends com.kochava.measurement.base.modules.internal.Module<ControllerApi>
	implements GoogleApi {
	@NonNull public static final ClassLoggerApi logger = LoggerFactory.getInstance().buildClassLogger("Google", "Google");
	@NonNull public static final Object lock = new Object();

	/**
	 * Volatile, so a thread that sees the field set in getInstance also sees a fully built
	 * instance.
	 */
	@Nullable public static volatile Google instance = null;

	public Google() {
		super(logger);
	}

	@NonNull
	public static GoogleApi getInstance() {
		// Checked again while holding lock, so callers racing here get one shared instance.
		if (instance == null) {
			synchronized (lock)
			{
				if (instance == null) {
					instance = new Google();
				}
			}
		}
		return instance;
	}

	@Override
	public void onDetach() {
	}

	/**
	 * Called from setController under syncLock before attached is set. Both jobs therefore stay
	 * queued and are flushed in FIFO order, app set first, once this method returns.
	 */
	@Override
	public void onAttach(@NonNull Context context) {
		if (u1.GoogleDependencies.isAppSetPresent()) {
			enqueue(u1.AppSetIdJob.create());
		}else{
			u1.GoogleDependencies.logAppSetMissing();
		}

		if (u1.GoogleDependencies.isInstallReferrerPresent()) {
			enqueue(GoogleReferrerJob.create());
		}else{
			u1.GoogleDependencies.logInstallReferrerMissing();
		}
	}
}
