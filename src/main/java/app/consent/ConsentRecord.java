package app.consent;

import com.kochava.core.log.internal.ClassLoggerApi;

import app.consent.status.ConsentStatus;
import json.JsonFactory;
import json.JsonMap;
import logging.LoggerFactory;
import util.TimeFormat;

public final class ConsentRecord
        implements Consent {
    
    //
    // Fields
    //

    public static final ClassLoggerApi logger = LoggerFactory.getInstance().buildClassLogger("Base", "PayloadConsent");

    /**
     * Consent applies to the user.
     */
    public final boolean applies;

    /**
     * Current state of the consent.
     */
    public final ConsentStatus state;

    /**
     * Time of the state change.
     */
    public final long stateTime;

    //
    // Constructor
    //
    
    /**
     * Factory.
     *
     * @param enabled   If consent should be generated.
     * @param applies   If consent applies to the user.
     * @param state     Current state of the consent.
     * @param stateTime Time of the state change.
     * @return The created consent. Null if not enabled.
     */
    public static Consent createIfEnabled(
            final boolean enabled,
            final boolean applies,
            final ConsentStatus state,
            final long stateTime) {
        return enabled ? new ConsentRecord(applies, state, stateTime) : null;
    }

    public static Consent fromJson(final JsonMap jsonMap) {
        if (jsonMap == null) {
            return null;
        }
        final boolean applies = jsonMap.getBoolean("applies", Boolean.FALSE);
        final ConsentStatus state = ConsentStatus.fromKey(jsonMap.getString("state", ""));
        final long stateTime = jsonMap.getLong("state_time", 0L);
        return new ConsentRecord(applies, state, stateTime);
    }

    /**
     * Merges two consents together. Nulls are ignored.
     *
     * @param current Primary consent data.
     * @param update  Updated data may replace existing data.
     * @return The combined consent data.
     */
    public static Consent merge(
            final Consent current,
            final Consent update) {
        // Null has no information, use current.
        if (update == null) {
            return current;
        }

        // Unknown current data, update.
        if (current == null) {
            logger.m("Consent updated unknown to known");
            return update;
        }

        // Updated to be answered, data should be updated.
        if (update.isAnswered() && !current.isAnswered()) {
            logger.m("Consent updated not answered to answered");
            return update;
        }

        // Updated to no longer apply while not answered, data should be updated.
        if (current.appliesToUser() && !update.appliesToUser() && !current.isAnswered()) {
            logger.m("Consent updated not applies to not applies");
            return update;
        }

        // Update does not provide significant new information, ignore update.
        return current;
    }

    public ConsentRecord(
            final boolean applies,
            final ConsentStatus state,
            final long stateTime) {
        this.applies = applies;
        this.state = state;
        this.stateTime = stateTime;
    }
    
    //
    // Consent
    //
    
    /**
     * Consent data as a JSON map.
     *
     * @return The consent data.
     */
    @Override
    public JsonMap toJson() {
        final JsonMap jsonMap = JsonFactory.create();
        jsonMap.setBoolean("applies", applies);
        jsonMap.setString("state", state.key);
        jsonMap.setLong("state_time", stateTime);
        return jsonMap;
    }

    /**
     * Consent data with whether consent is required and, if granted, its time.
     *
     * @return The consent data.
     */
    @Override
    public JsonMap toRequiredJson() {
        final JsonMap jsonMap = JsonFactory.create();
        jsonMap.setBoolean("required", applies);
        if (state == ConsentStatus.GRANTED) {
            jsonMap.setLong("time", TimeFormat.toSeconds(stateTime));
        }
        return jsonMap;
    }

    /**
     * Checks if data should be collected based on consent.
     *
     * @return true if data should be collected. False otherwise.
     */
    @Override
    public boolean isSatisfied() {
        return state == ConsentStatus.GRANTED || state == ConsentStatus.NOT_ANSWERED || !applies;
    }

    /**
     * Checks if consent applies to the user.
     *
     * @return true if consent applies to the user. False otherwise.
     */
    @Override
    public boolean appliesToUser() {
        return applies;
    }

    /**
     * Checks if question has been answered.
     *
     * @return true if question has been answered. False otherwise.
     */
    @Override
    public boolean isAnswered() {
        return state != ConsentStatus.NOT_ANSWERED;
    }
}
