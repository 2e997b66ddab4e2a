package com.kochava.measurement.base.modules.internal;

import android.content.Context;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.kochava.core.log.internal.ClassLoggerApi;

import app.job.JobFactory;

import controller.ControllerApi;

import java.util.ArrayDeque;
import java.util.Deque;

@AnyThread
public abstract class Module<T extends ControllerApi> implements ModuleApi<T>
{
	@NonNull public final ClassLoggerApi c_3;

	@NonNull public final Deque<JobFactory> a;
	@NonNull public final Object syncLock;

	@Nullable public ControllerApi e_3;
	public boolean d_3;

	/**
	 * @param logger An attached logger.
	 */
	public Module(@SuppressWarnings("NullableProblems") @NonNull final ClassLoggerApi logger)
	{
		this.a = new ArrayDeque<>();
		this.syncLock = new Object();

		this.c_3 = logger;
		this.d_3 = false;
	}

	public abstract void onAttach(@NonNull Context context);

	public abstract void onDetach();

	public final void A() {
		final ControllerApi controller = this.e_3;
		// Jobs stay queued until a controller is attached and onAttach has finished; callers hold syncLock so
		// the flush never runs twice at once.
		if (controller == null || !d_3) {
			return;
		}

		while (true) {
			final JobFactory job = a.poll();
			if (job == null) {
				return;
			}

			try {
				controller.addJob(job);
			}catch (Throwable throwable) {
				c_3.h("flushQueue", throwable);
			}
		}
	}

	/**
	 * Enqueues jobs until a controller is attached, then it flushes the queue. Detaching the controller clears the queue.
	 *
	 * @param job The provided job.
	 */
	public final void enqueue(@SuppressWarnings("NullableProblems") @NonNull final JobFactory job) {
		synchronized (syncLock)
		{
			a.offer(job);
			A();
		}
	}

	@Nullable
	public final T getController() {
		synchronized (syncLock)
		{
			return (T)e_3;
		}
	}

	@Override
	public final void setController(@SuppressWarnings("NullableProblems") @Nullable final T controller) {
		synchronized (syncLock)
		{
			this.e_3 = controller;
			if (this.e_3 != null) {
				// onAttach runs before d_3 is set, so jobs it adds through enqueue stay queued and are flushed
				// together by the A call below.
				onAttach(controller.getContext());
				d_3 = true;
				A();
			}else{
				d_3 = false;
				onDetach();
				// Detaching drops every queued job; none carry over to the next controller.
				a.clear();
			}
		}
	}
}
