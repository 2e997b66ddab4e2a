package storage;

import json.JsonMap;

import java.util.List;

/**
 * A profile that converts to JSON and exposes its ids, urls and privacy profile.
 */
public interface ProfileRecord {

    /**
     * @return
     *  Converts the profile to its JSON representation.
     */
    JsonMap toJson();

    /**
     * Check if profile has all the targets data
     */
    boolean hasTargets();

    /**
     * @return the list of urls
     */
    List getUrlList();

    /**
     * @return the privacy profile
     */
    String getPrivacyProfile();

    /**
     * @return the list of ids
     */
    List getIdList();
}
