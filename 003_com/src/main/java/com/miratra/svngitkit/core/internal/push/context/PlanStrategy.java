package com.miratra.svngitkit.core.internal.push.context;

import com.miratra.svngitkit.core.error.GitKitException2;

import java.util.Collection;
import java.util.Map;

/**
 * Builds the push plan of the given refs, each with the number of its newest commits to leave
 * out (refs missing from the map leave none out).
 */
public interface PlanStrategy {

	PushPlan plan(Collection refs, Map skipCounts) throws GitKitException2;
}
