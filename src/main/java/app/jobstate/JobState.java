package app.jobstate;

/**
 * What a job is handed when it runs; app.job.JobContext is the one kind there is.
 */
public interface JobState
{
}
