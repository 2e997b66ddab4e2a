// Stand-in for Kochava's core library (com.kochava.core, not served by any registry): the class
// logger interface the SDK logs through. Only the members the SDK calls; logging.LoggerFactory
// builds the implementation.
package com.kochava.core.log.internal;

public interface ClassLoggerApi
{
    /** Info. */
    void a(Object message);

    /** Host API call trace (debug). */
    void b(Object message);

    /** Debug. */
    void c(Object message);

    /** Error from an API call. */
    void d(String api, Throwable throwable);

    /** Invalid parameter warning. */
    void f(String api, String param, String detail);

    /** Invalid parameter error. */
    void g(String api, String param, String detail);

    /** Caught exception warning. */
    void h(String api, Throwable throwable);

    /** Info. */
    void i(Object message);

    /** Warning from an API call. */
    void k(String api, String message);

    /** Warning. */
    void l(Object message);

    /** Trace. */
    void m(Object message);
}
