// Stand-in for Kochava's core library (com.kochava.core, not served by any registry): the queue a
// task runs on. task.ThreadExecutor gives each its own thread.
package com.kochava.core.task.internal;

public enum TaskQueue
{
    Worker,
    IO
}
