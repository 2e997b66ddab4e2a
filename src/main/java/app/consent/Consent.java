package app.consent;

import app.data.JsonMap;

public interface Consent {
    public abstract JsonMap toJson();

    public abstract JsonMap toRequiredJson();

    public abstract boolean isSatisfied();

    public abstract boolean appliesToUser();

    public abstract boolean isAnswered();
}
