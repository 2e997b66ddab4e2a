package com.kochava.measurement.google;

import android.content.Context;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.kochava.core.log.internal.ClassLoggerApi;

import controller.ControllerApi;

import logging.LoggerFactory;

import t1.a_2;

import app.referrer.google.GoogleReferrerJob;

@AnyThread
public final class Google
	extends com.kochava.measurement.base.modules.internal.Module<ControllerApi>
	implements a_2 {
	@NonNull public static final ClassLoggerApi f = LoggerFactory.getInstance().buildClassLogger("Google", "Google");
	@NonNull public static final Object g = new Object();

	@Nullable public static volatile Google h = null;

	public Google() {
		super(f);
	}

	@NonNull
	public static a_2 getInstance() {
		// Checked again while holding g, so callers racing here get one shared instance.
		if (h == null) {
			synchronized (g)
			{
				if (h == null) {
					h = new Google();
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
		// Each check either queues a job, sent once a controller is attached, or calls the
		// matching alternative instead.
		if (u1.a_2.c()) {
			enqueue(u1.c.n0());
		}else{
			u1.a_2.e();
		}

		if (u1.a_2.b()) {
			enqueue(GoogleReferrerJob.create());
		}else{
			u1.a_2.d();
		}
	}
}
