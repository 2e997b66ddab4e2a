package com.kochava.measurement.base.modules.internal;

import android.content.Context;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.kochava.core.log.internal.ClassLoggerApi;

import f1.f;

import i1.b_2;
import i1.c;

import java.util.ArrayDeque;
import java.util.Deque;

@AnyThread
public abstract class Module<T extends c> implements b_2
{
	@NonNull public final ClassLoggerApi c_3;

	@NonNull public final Deque<f> a;
	@NonNull public final Object b;

	@Nullable public c e_3;
	public boolean d_3;

	/**
	 * @param logger An attached logger.
	 */
	public Module(@SuppressWarnings("NullableProblems") @NonNull final ClassLoggerApi logger)
	{
		this.a = new ArrayDeque<>();
		this.b = new Object();

		this.c_3 = logger;
		this.d_3 = false;
	}

	public abstract void D(@NonNull Context context);

	public abstract void C();

	public final void A() {
		final c controller = this.e_3;
		// Jobs stay queued until a controller is attached and D has finished; callers hold b so
		// the flush never runs twice at once.
		if (controller == null || !d_3) {
			return;
		}

		while (true) {
			final f job = a.poll();
			if (job == null) {
				return;
			}

			try {
				controller.e(job);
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
	public final void B(@SuppressWarnings("NullableProblems") @NonNull final f job) {
		synchronized (b)
		{
			a.offer(job);
			A();
		}
	}

	@Nullable
	public final T getController() {
		synchronized (b)
		{
			return (T)e_3;
		}
	}

	@Override
	public final void setController(@SuppressWarnings("NullableProblems") @Nullable final T controller) {
		synchronized (b)
		{
			this.e_3 = controller;
			if (this.e_3 != null) {
				// D runs before d_3 is set, so jobs it adds through B stay queued and are flushed
				// together by the A call below.
				D(controller.getContext());
				d_3 = true;
				A();
			}else{
				d_3 = false;
				C();
				// Detaching drops every queued job; none carry over to the next controller.
				a.clear();
			}
		}
	}
}
