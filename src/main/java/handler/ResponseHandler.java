package handler;

import androidx.annotation.NonNull;

import storage.ProfileRecord;

import java.util.List;

/**
 * Takes the URL records of a config response.
 */
public interface ResponseHandler
{
    void handle(@NonNull List<ProfileRecord> records);
}
