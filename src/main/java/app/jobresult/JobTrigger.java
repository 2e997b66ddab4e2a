package app.jobresult;

/**
 * Why a job's run method is called.
 */
public enum JobTrigger
{
    Start,
    Retry,
    Resume,
    ResumeAsyncTimeOut
}
