/*
 * Declares a consent's two JSON forms and its applicability, answered and satisfied checks.
 */
package app.consent;

import json.JsonMap;

public interface Consent {
    public abstract JsonMap toJson();

    public abstract JsonMap toRequiredJson();

    public abstract boolean isSatisfied();

    public abstract boolean appliesToUser();

    public abstract boolean isAnswered();
}
