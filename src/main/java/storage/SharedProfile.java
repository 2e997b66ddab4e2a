/*
 * Profile record that reads from and writes to JSON maps. It holds a single id and url, optional
 * lists of ids and urls, and a privacy profile. fromJson and fromJsonArray treat every key as
 * optional, while toJson and toJsonArray write only fields that are non-blank, non-empty or valid.
 * getIdList and getUrlList resolve the lists against the single fallback values, and hasTargets
 * builds on those two getters.
 */
package storage;

import json.JsonFactory;
import json.JsonList;
import json.JsonMap;

import util.ListConverter;
import util.StringUtils;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SharedProfile implements ProfileRecord {

    public final String id;
    public final List ids;
    public final Uri url;
    public final List urls;
    public final String privacyProfile;

    public SharedProfile(String id, List ids, Uri url, List urls, String privacyProfile) {
        this.id = id;
        this.ids = ids;
        this.url = url;
        this.urls = urls;
        this.privacyProfile = privacyProfile;
    }

    public static ProfileRecord fromJson(JsonMap json) {
        String id = json.getString("id", null);
        JsonList idsJson = json.getList("ids", false);
        // When getList yields null, ids stays null, which the getters treat as having no list.
        List ids = idsJson != null ? ListConverter.toStringList(idsJson) : null;
        Uri url = ListConverter.parseUri(json.getString("url", null));
        JsonList urlsJson = json.getList("urls", false);
        List urls = urlsJson != null ? ListConverter.toUriList(urlsJson) : null;
        String privacyProfile = json.getString("privacy_profile", null);

        return new SharedProfile(id, ids, url, urls, privacyProfile);
    }

    public static List fromJsonArray(JsonList array) {
        List result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Entries for which getMap returns null are skipped, so the result can be shorter than
            // the array.
            JsonMap map = array.getMap(i, false);
            if(map != null) {
                result.add(fromJson(map));
            }
        }
        return result;
    }

    public static JsonList toJsonArray(List list) {
        JsonList array = JsonFactory.createList();
        for (ProfileRecord profile : (List<ProfileRecord>) list) {
            // Null elements are skipped; each element is cast to ProfileRecord, so any other type
            // throws ClassCastException.
            if(profile != null) {
                array.addMap(profile.toJson(), true);
            }
        }
        return array;
    }

    @Override
    public JsonMap toJson() {
        // Blank or absent values are left out, so a profile read back from this map has null in
        // those fields.
        JsonMap json = JsonFactory.create();
        if (!StringUtils.isBlank(id)) {
            json.setString("id", id);
        }
        if (ids != null && !ids.isEmpty()) {
            json.putList("ids", ListConverter.fromStringList(ids));
        }
        if (ListConverter.isValidUri(url)) {
            json.setString("url", url.toString());
        }
        if (urls != null && !urls.isEmpty()) {
            json.putList("urls", ListConverter.fromUriList(urls));
        }
        if (!StringUtils.isBlank(privacyProfile)) {
            json.setString("privacy_profile", privacyProfile);
        }
        return json;
    }

    @Override
    public boolean hasTargets() {
        // Both getters fall back to the single id or url, so a profile with only id and url set
        // still has targets.
        return !getIdList().isEmpty() && !getUrlList().isEmpty();
    }

    // Filter blank ids entry in list:
    @Override
    public List getIdList() {
        // Example: ids holding one blank and one non-blank entry yields just the non-blank one. If
        // every entry is blank, the single id is used instead. When that is blank too, the result
        // is an immutable empty list.
        List ids = this.getNonBlankIds();
        if (ids != null) {
            return ids;
        } else if (!StringUtils.isBlank(this.id)) {
            return Collections.singletonList(this.id);
        }
        return Collections.EMPTY_LIST;
    }

    public final List getNonBlankIds() {
        if (ids != null && !ids.isEmpty()) {
            List filteredIds = new ArrayList<>();
            for (Object entry : ids) {
                // Entries must be Strings; any other type throws ClassCastException.
                String id = (String)entry;
                if (StringUtils.isBlank(id)) {
                    continue;
                } else {
                    filteredIds.add(id);
                }
            }
            // Returning null when nothing survives lets getIdList fall back to the single id.
            return filteredIds.isEmpty() ? null : filteredIds;
        } else {
            return null;
        }
    }

    // Filter invalid url entry in list:
    @Override
    public List getUrlList() {
        List urls = this.getValidUrls();
        if (urls != null) {
            return urls;
        } else if (ListConverter.isValidUri(this.url)) {
            return Collections.singletonList(this.url);
        }
        return Collections.EMPTY_LIST;
    }

    public final List getValidUrls() {
        if (urls != null && !urls.isEmpty()) {
            List filteredUrls = new ArrayList<>();
            for (Object uri : urls) {
                if (!ListConverter.isValidUri((Uri)uri)) {
                    continue;
                } else {
                    filteredUrls.add(uri);
                }
            }
            // As with ids, a list with no valid entries yields null so getUrlList can fall back to
            // url.
            return filteredUrls.isEmpty() ? null : filteredUrls;
        } else {
            return null;
        }
    }

    // Getter:
    @Override
    public String getPrivacyProfile() {
        return privacyProfile;
    }
}
