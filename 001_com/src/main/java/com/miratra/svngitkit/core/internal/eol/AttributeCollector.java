/*
 * Handler that records every attribute setting it is offered, in visit order, and never asks the
 * visit to stop. getCollected returns the internal list itself, so it keeps growing if the same
 * collector is used for further visits.
 */
package com.miratra.svngitkit.core.internal.eol;

import com.miratra.svngitkit.core.internal.ignore.AttrSetting;
import com.miratra.svngitkit.core.internal.ignore.Handler;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

class AttributeCollector implements Handler
{
	@NotNull
	private final List<AttrSetting> collected;

	public AttributeCollector()
	{
		collected = new ArrayList<>();
	}

	@NotNull
	public List<AttrSetting> getCollected()
	{
		return collected;
	}

	@Override
	public boolean isFinished()
	{
		return false;
	}

	@Override
	public void accept(AttrSetting pAttribute)
	{
		collected.add(pAttribute);
	}
}
