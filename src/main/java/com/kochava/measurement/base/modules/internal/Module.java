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
	@NonNull public final ClassLoggerApi logger;

	@NonNull public final Deque<JobFactory> jobQueue;
	@NonNull public final Object syncLock;

	@Nullable public T controller;
	public boolean attached;

	/**
	 * @param logger An attached logger.
	 */
	public Module(@SuppressWarnings("NullableProblems") @NonNull final ClassLoggerApi logger)
	{
		this.jobQueue = new ArrayDeque<>();
		this.syncLock = new Object();

		this.logger = logger;
		this.attached = false;
	}

	public abstract void onAttach(@NonNull Context context);

	public abstract void onDetach();

	public final void flushQueue() {
		final ControllerApi controller = this.controller;
		// Jobs stay queued until a controller is attached and onAttach has finished; callers hold syncLock so
		// the flush never runs twice at once.
		if (controller == null || !attached) {
			return;
		}

		while (true) {
			final JobFactory job = jobQueue.poll();
			if (job == null) {
				return;
			}

			try {
				controller.addJob(job);
			}catch (Throwable throwable) {
				logger.h("flushQueue", throwable);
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
			jobQueue.offer(job);
			flushQueue();
		}
	}

	@Nullable
	public final T getController() {
		synchronized (syncLock)
		{
			return controller;
		}
	}

	@Override
	public final void setController(@SuppressWarnings("NullableProblems") @Nullable final T controller) {
		synchronized (syncLock)
		{
			this.controller = controller;
			if (this.controller != null) {
				// onAttach runs before attached is set, so jobs it adds through enqueue stay queued and are flushed
				// together by the flushQueue call below.
				onAttach(controller.getContext());
				attached = true;
				flushQueue();
			}else{
				attached = false;
				onDetach();
				// Detaching drops every queued job; none carry over to the next controller.
				jobQueue.clear();
			}
		}
	}
}
