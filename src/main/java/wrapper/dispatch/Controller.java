/*
 * One object per start that owns the profile, privacy manager, payload sender, settings storage
 * and job manager, and serves itself to jobs as their SDK, settings, runtime and device views.
 * create builds everything, start attaches the two Google modules so they can add jobs, then
 * starts the job manager only from the profile's load callback. shutdown detaches the modules
 * before stopping jobs, sender and profile. Settings access to the wrapper domain list is
 * synchronized on this object.
 */
package wrapper.dispatch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.consent.PayloadType;
import app.consent.PayloadManager;
import app.consent.PayloadQueue;
import app.consent.PayloadSender;
import app.job.DeviceApi;
import app.job.JobContext;
import app.job.JobFactory;
import app.job.JobManager;
import app.job.RuntimeApi;
import app.job.SdkApi;
import app.job.SettingsApi;
import app.payload.ProfileController;
import app.payload.ProfileState;
import app.payload.AttributionState;

import com.kochava.measurement.base.BuildConfig;
import com.kochava.measurement.google.Google;
import com.kochava.measurement.googletracking.GoogleTracking;

import controller.ControllerApi;
import json.JsonList;
import json.JsonMap;
import privacy.PrivacyProfileManager;
import storage.Storage;
import storage.StorageFactory;
import util.ListConverter;

/**
 * A started SDK: the profile, the payload sender and the job manager its jobs run in, and what
 * those jobs see of the SDK through their JobContext.
 */
public final class Controller implements ControllerApi, SdkApi, SettingsApi, RuntimeApi, DeviceApi
{
    @NonNull public final StartPayload startPayload;
    @NonNull public final ProfileController profile;
    /**
     * Created with the controller and shared with the sender, so both see the same privacy
     * profile.
     */
    @NonNull public final PrivacyProfileManager privacy = new PrivacyProfileManager();
    @NonNull public final PayloadSender sender;
    @NonNull public final JobManager jobs;
    @NonNull public final JobContext jobContext;
    @NonNull private final Storage settings;
    @NonNull private final Handler mainThread = new Handler(Looper.getMainLooper());

    private Controller(@NonNull final StartPayload startPayload)
    {
        this.startPayload = startPayload;
        // Built first because the sender needs the profile and the job context needs both the
        // profile and the sender.
        this.profile = new ProfileController(startPayload.context, startPayload.executor, startPayload.epochMillis);
        this.sender = PayloadManager.create(profile, privacy);
        this.settings = StorageFactory.create(startPayload.context, startPayload.executor, BuildConfig.PROFILE_NAME);
        this.jobs = new JobManager(startPayload.executor);
        // The controller itself fills three of the context's arguments, so jobs reach settings,
        // runtime and device data through this object.
        this.jobContext = new JobContext(profile, this, this, this, jobs, sender);
    }

    @NonNull
    public static ControllerApi create(@NonNull final StartPayload startPayload)
    {
        return new Controller(startPayload);
    }

    @NonNull
    @Override
    public Context getContext()
    {
        return startPayload.context;
    }

    @Override
    public void addJob(@NonNull final JobFactory job)
    {
        jobs.add(job);
    }

    /** Attaches the Google modules, which add their jobs, loads the profile, then lets the jobs run. */
    @Override
    public void start()
    {
        Google.getInstance().setController(this);
        GoogleTracking.getInstance().setController(this);
        // The job manager is started from the load callback, so jobs are not started before the
        // profile has loaded.
        profile.loadAsync(() -> jobs.start(jobContext));
    }

    @Override
    public void shutdown(final boolean deleteData)
    {
        // Modules are detached first so they stop adding jobs before the job manager and sender
        // are shut down; the deleteData flag also decides whether settings are reset.
        Google.getInstance().setController(null);
        GoogleTracking.getInstance().setController(null);
        jobs.shutdown();
        sender.shutdown();
        profile.shutdown(deleteData);
        settings.setReset(deleteData);
    }

    // SdkApi

    @NonNull
    @Override
    public PayloadQueue queue()
    {
        return profile.getClicksQueue();
    }

    @NonNull
    @Override
    public ProfileState config()
    {
        return profile.getProfileState();
    }

    @Override
    public boolean isConsentRestricted()
    {
        return profile.needsConsentPrompt();
    }

    @NonNull
    @Override
    public DeviceApi device()
    {
        return this;
    }

    @NonNull
    @Override
    public AttributionState attribution()
    {
        return profile.getAttribution();
    }

    @NonNull
    @Override
    public PrivacyProfileManager privacy()
    {
        return privacy;
    }

    // SettingsApi

    @NonNull
    @Override
    public Storage storage()
    {
        return settings;
    }

    /**
     * Read, append and write back the domain list as one synchronized step so two callers cannot
     * overwrite each other's additions; a domain already present is not added again.
     */
    @Override
    public synchronized void saveValue(@NonNull final String domain)
    {
        final JsonMap domains = settings.getJson("settings.wrapper_domains", true);
        final JsonList list = domains.getList("domains", true);
        if (!ListConverter.toStringList(list).contains(domain)) {
            list.addString(domain);
            domains.putList("domains", list);
            settings.putJson("settings.wrapper_domains", domains);
        }
    }

    /**
     * Synchronized with saveValue so it never reads the list halfway through an update.
     */
    @Override
    public synchronized boolean isUnwrapDomainEnabled(@NonNull final String domain)
    {
        return ListConverter.toStringList(settings.getJson("settings.wrapper_domains", true).getList("domains", true)).contains(domain);
    }

    /**
     * A payload type counts as enabled unless the current profile response lists it among the
     * disabled actions.
     */
    @Override
    public boolean isEnabled(@NonNull final PayloadType type)
    {
        return !profile.getDisabledActions(profile.getProfileState().getResponse()).contains(type);
    }

    // RuntimeApi

    @NonNull
    @Override
    public String getRequestId()
    {
        // The request id handed to jobs is the instance id fixed at start.
        return startPayload.instanceId;
    }

    @NonNull
    @Override
    public Handler getMainThread()
    {
        return mainThread;
    }

    // DeviceApi

    @NonNull
    @Override
    public String getDeviceIdValue()
    {
        return profile.getIdentity().getDeviceId();
    }

    /** The SDK's own ids carry no type prefix. */
    @Nullable
    @Override
    public String getDeviceIdType()
    {
        return null;
    }

    @Nullable
    @Override
    public String getAppGuid()
    {
        return startPayload.getAppGuid();
    }

    @Nullable
    @Override
    public String getPartnerName()
    {
        return startPayload.partnerName;
    }

    @Override
    public boolean isFirstLaunch()
    {
        return profile.getInstallState().isFirstLaunch();
    }
}
