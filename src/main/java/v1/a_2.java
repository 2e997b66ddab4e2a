package v1;

import com.kochava.measurement.base.modules.internal.ModuleApi;

import controller.ControllerApi;

/**
 * The Google Tracking module as the start attaches it.
 */
public interface a_2 extends ModuleApi<ControllerApi>
{
}
