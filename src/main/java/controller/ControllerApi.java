package controller;

import android.content.Context;

import androidx.annotation.NonNull;

import app.job.JobFactory;

/**
 * A started SDK: it runs the jobs modules hand it.
 */
public interface ControllerApi
{
    @NonNull
    Context getContext();

    void addJob(@NonNull JobFactory job);

    void start();

    /** Stops every job; with deleteData the stored data is deleted. */
    void shutdown(boolean deleteData);
}
