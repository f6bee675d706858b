package au.com.zenranex.dripreporter;

import com.codahale.metrics.Meter;

/**
 * A simple wrapper over Metric Meter.
 */
public class DripMeter extends Meter
{

}
