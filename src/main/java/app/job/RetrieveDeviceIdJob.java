/*
 * A one-shot job that reads the device id from the job context's profile identity and hands it to
 * a listener. It runs on the worker queue and depends only on the SDK init constant. Each JobBase
 * override casts the state to JobContext and calls a public method. run returns a completed result
 * holding the id, and onResult posts that value to the main thread. There is no timeout, skip or
 * reset work.
 */
package app.job;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.kochava.core.job.job.internal.JobType;
import com.kochava.core.log.internal.ClassLoggerApi;
import com.kochava.core.task.internal.TaskQueue;

import app.jobresult.JobTimeouts;
import app.jobresult.JobResponse;
import app.jobresult.JobTimeout;
import app.jobresult.JobTrigger;
import app.jobresult.ResultFactory;
import app.jobstate.JobState;
import deviceidapi.DeviceIdListener;
import logging.LoggerFactory;

import java.util.Arrays;

public final class RetrieveDeviceIdJob
	extends JobBase {
	@NonNull public static final String tag = JobConstants.JOB_NAME_RETRIEVE_DEVICE_ID;
	@NonNull public static final ClassLoggerApi logger = LoggerFactory.getInstance().buildClassLogger("Base", tag);

	@NonNull public final DeviceIdListener listener;

	/**
	 * Each call builds a new job bound to the given listener, and nothing is cached.
	 */
	@NonNull
	public static JobFactory create(@NonNull final DeviceIdListener listener) {
		return new RetrieveDeviceIdJob(listener);
	}

	public RetrieveDeviceIdJob(@NonNull final DeviceIdListener listener) {
		// The dependency list holds only the SDK init constant, and the fourth argument is passed
		// as an empty string.
		super("Base", JobConstants.CATEGORY_BASE, tag, "", Arrays.asList(JobConstants.DEPENDENCY_SDK_INIT), JobType.OneShot, TaskQueue.Worker, logger);

		this.listener = listener;
	}

	@Override
	@NonNull
	public final JobResponse run(@NonNull final JobState jobState, @NonNull final JobTrigger trigger) {
		// The state is cast to JobContext; a state of any other type throws ClassCastException.
		return buildResult((JobContext)jobState, trigger);
	}

	@Override
	public final boolean shouldSkip(@NonNull final JobState jobState) {
		return isSkippable((JobContext)jobState);
	}

	@Override
	@NonNull
	public final JobTimeout getTimeout(@NonNull final JobState jobState) {
		return computeTimeout((JobContext)jobState);
	}

	@Override
	public final void resetState(@NonNull final JobState jobState) {
		onStop((JobContext)jobState);
	}

	@Override
	public final void onResult(@NonNull final JobState jobState, @Nullable final Object returnedValue, final boolean didFinish, final boolean didStart) {
		// The returned value is cast to String; any non-String value throws ClassCastException,
		// and null skips the listener.
		postDeviceId((JobContext)jobState, (String)returnedValue, didFinish, didStart);
	}

	/**
	 * The id is read each time the job runs, not when the job is built.
	 */
	@NonNull
	public JobResponse buildResult(@NonNull final JobContext jobContext, @NonNull final JobTrigger trigger) {
		return ResultFactory.complete(jobContext.profile.getIdentity().getDeviceId());
	}

	/**
	 * Left empty, so resetState has no effect on this job.
	 */
	public void onStop(@NonNull final JobContext jobContext) {
	}

	@NonNull
	public JobTimeout computeTimeout(@NonNull final JobContext jobContext) {
		return JobTimeouts.none();
	}

	public boolean isSkippable(@NonNull final JobContext jobContext) {
		// Always false, so shouldSkip never reports this job as skippable.
		return false;
	}

	public void postDeviceId(@NonNull final JobContext jobContext, @Nullable final String deviceId, final boolean granted, final boolean started) {
		if (deviceId == null) {
			return;
		}

		// The listener is called on the main thread rather than here; granted and started are
		// ignored, so any returned id is handed on.
		jobContext.runtime.getMainThread().post(() -> notifyListener(deviceId));
	}

	/**
	 * Reached through postDeviceId on the main thread, and passes the id to the constructor's
	 * listener unchanged.
	 */
	public final void notifyListener(final String deviceId) {
		listener.onRetrievedDeviceId(deviceId);
	}
}
