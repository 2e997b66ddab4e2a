package app.job;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.kochava.core.job.job.internal.JobType;
import com.kochava.core.log.internal.ClassLoggerApi;
import com.kochava.core.task.internal.TaskQueue;

import f1.d;
import f1.e;
import f1.g;
import f1.h;

import h1.a_2;

import java.util.Arrays;

import z0.i;
import z0.k_2;
import z0.l;
import z0.n;
import z0.o;

public final class BaseJob
	extends d {
	@NonNull public static final String tag = h.P;
	@NonNull public static final ClassLoggerApi logger = a_2.b().b("Base", tag);

	@NonNull public final c1.a_2 store;

	@NonNull
	public static e create(@NonNull final c1.a_2 store) {
		return new BaseJob(store);
	}

	public BaseJob(@NonNull final c1.a_2 store) {
		// The job is OneShot and runs on the Worker queue.
		super("Base", h.b, tag, "", Arrays.asList(h.e0), JobType.OneShot, TaskQueue.Worker, logger);

		this.store = store;
	}

	@Override
	@NonNull
	public final o H(@NonNull final y0.a_2 jobState, @NonNull final i trigger) {
		// The state is cast to g; a state of any other type throws ClassCastException.
		return buildResult((g)jobState, trigger);
	}

	@Override
	public final boolean V(@NonNull final y0.a_2 jobState) {
		return canStartNow((g)jobState);
	}

	@Override
	@NonNull
	public final l U(@NonNull final y0.a_2 jobState) {
		return createStartStatus((g)jobState);
	}

	@Override
	public final void J(@NonNull final y0.a_2 jobState) {
		onStop((g)jobState);
	}

	@Override
	public final void I(@NonNull final y0.a_2 jobState, @Nullable final Object returnedValue, final boolean didFinish, final boolean didStart) {
		// The returned value is cast to String; any non-String value throws ClassCastException,
		// and null skips removal.
		scheduleRemoval((g)jobState, (String)returnedValue, didFinish, didStart);
	}

	@NonNull
	public o buildResult(@NonNull final g jobContext, @NonNull final i trigger) {
		return n.d(jobContext.b.g().p0());
	}

	public void onStop(@NonNull final g jobContext) {
	}

	@NonNull
	public l createStartStatus(@NonNull final g jobContext) {
		return k_2.a();
	}

	public boolean canStartNow(@NonNull final g jobContext) {
		return false;
	}

	public void scheduleRemoval(@NonNull final g jobContext, @Nullable final String jobId, final boolean granted, final boolean started) {
		if (jobId == null) {
			return;
		}

		// Removal is posted to jobContext.c.g() rather than run here; granted and started are
		// ignored, so any returned id gets removed.
		jobContext.c.g().a(() -> removeEntry(jobId));
	}

	public final void removeEntry(final String jobId) {
		store.a(jobId);
	}
}
