// Stand-in for Kochava's core library (com.kochava.core, not served by any registry): how long a
// job lives. A OneShot job is dropped once complete; a Persistent one stays and runs again.
package com.kochava.core.job.job.internal;

public enum JobType
{
    OneShot,
    Persistent
}
