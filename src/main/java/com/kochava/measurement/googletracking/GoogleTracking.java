package com.kochava.measurement.googletracking;

import android.content.Context;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.kochava.core.log.internal.ClassLoggerApi;

import controller.ControllerApi;

import logging.LoggerFactory;

import v1.a_2;

import w1.b_2;

@AnyThread
public final class GoogleTracking
	extends com.kochava.measurement.base.modules.internal.Module<ControllerApi>
	implements a_2 {
	@NonNull public static final ClassLoggerApi f = LoggerFactory.getInstance().buildClassLogger("GoogleTracking", "GoogleTracking");
	@NonNull public static final Object g = new Object();

	@Nullable public static volatile GoogleTracking h = null;

	public GoogleTracking() {
		super(f);
	}

	@NonNull
	public static a_2 getInstance() {
		// Checked again while holding g, so callers racing here get one shared instance.
		if (h == null) {
			synchronized (g)
			{
				if (h == null) {
					h = new GoogleTracking();
				}
			}
		}
		return h;
	}

	@Override
	public void onDetach() {
	}

	@Override
	public void onAttach(@NonNull Context context) {
		// Queues the job only when the check passes; it is sent once a controller is attached.
		if (w1.a_2.b()) {
			enqueue(b_2.d0());
		}else{
			w1.a_2.c();
		}
	}
}
