/*
 * A lazily created singleton module that, when a controller attaches, queues the advertising id
 * job if that dependency is present and otherwise only logs that it is missing.
 */
package com.kochava.measurement.googletracking;

import android.content.Context;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.kochava.core.log.internal.ClassLoggerApi;

import controller.ControllerApi;

import logging.LoggerFactory;

import v1.GoogleTrackingApi;

import w1.AdvertisingIdJob;

@AnyThread
public final class GoogleTracking
	extends com.kochava.measurement.base.modules.internal.Module<ControllerApi>
	implements GoogleTrackingApi {
	@NonNull public static final ClassLoggerApi logger = LoggerFactory.getInstance().buildClassLogger("GoogleTracking", "GoogleTracking");
	@NonNull public static final Object lock = new Object();

	/**
	 * Volatile, so the unlocked first check in getInstance never returns a partly built instance.
	 */
	@Nullable public static volatile GoogleTracking instance = null;

	public GoogleTracking() {
		super(logger);
	}

	@NonNull
	public static GoogleTrackingApi getInstance() {
		// Checked again while holding lock, so callers racing here get one shared instance.
		if (instance == null) {
			synchronized (lock)
			{
				if (instance == null) {
					instance = new GoogleTracking();
				}
			}
		}
		return instance;
	}

	@Override
	public void onDetach() {
	}

	/**
	 * Runs from setController under syncLock before attached becomes true. The job enqueued here
	 * is held and then handed to the controller by the flush that follows.
	 */
	@Override
	public void onAttach(@NonNull Context context) {
		if (w1.GoogleTrackingDependencies.isAdvertisingIdPresent()) {
			enqueue(AdvertisingIdJob.create());
		}else{
			w1.GoogleTrackingDependencies.logAdvertisingIdMissing();
		}
	}
}
