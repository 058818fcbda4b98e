package com.sollevel.job;

import android.app.job.JobService;

/**
 * Base class of the SDK's scheduled jobs (DeferredJobService): a plain JobService that the
 * subclasses complete with onStartJob/onStopJob.
 */
public abstract class iPassJobService extends JobService {
}
