/*
 * Expands {key} placeholders in one left-to-right pass. It keeps a stack of open braces and one
 * output buffer per nesting level, so a group's text reaches its parent only when its placeholders
 * resolved.
 */
package com.miratra.svngitkit.core.internal;

import java.util.HashMap;
import java.util.Map;

public class TemplateExpander
{
	/**
	 * Replaces {key} placeholders with values from the map. A group that contains placeholders,
	 * e.g. {text {key}}, is kept only if all of its direct placeholders resolve; unresolved
	 * placeholders expand to nothing.
	 */
	public static String expand( String message, Map<String, String> map )
	{
		if( map == null )
		{
			map = new HashMap<>();
		}

		String mockup = message;

		// Nesting depth cannot exceed the message length, so every stack is sized by it;
		// outputStack has one extra slot for the top-level buffer.
		int[] labelStack = new int[message.length()];
		boolean[] onlySimpleContentStack = new boolean[labelStack.length];
		boolean[] expectedReferenceStack = new boolean[labelStack.length];
		int stackSize = 0;

		StringBuilder[] outputStack = new StringBuilder[labelStack.length + 1];
		outputStack[0] = new StringBuilder();

		for( int i = 0; i < mockup.length(); i++ )
		{
			char chI = mockup.charAt( i );
			switch( chI )
			{
				case '{':
				{
					labelStack[stackSize] = i;
					onlySimpleContentStack[stackSize] = false;
					expectedReferenceStack[stackSize] = false;

					outputStack[stackSize + 1] = new StringBuilder();

					if( stackSize - 1 >= 0 )
					{
						// A nested opening brace marks the enclosing brace as a group rather than
						// a plain key.
						expectedReferenceStack[stackSize - 1] = true;
					}

					stackSize++;
					break;
				}

				case '}':
				{
					if( stackSize == 0 )
					{
						// A stray closing brace at top level is kept as text.
						outputStack[stackSize].append( chI );
						break;
					}

					stackSize--;
					boolean onlySimpleContent = onlySimpleContentStack[stackSize];

					if( !expectedReferenceStack[stackSize] )
					{
						String key = mockup.substring( labelStack[stackSize] + 1, i );
						String value = map.get( key );
						if( value == null )
						{
							if( stackSize - 1 >= 0 )
							{
								// An unresolved key marks its parent group to be dropped. For
								// example, {v={x}} gives v=5 for x=5 and nothing when x is
								// missing.
								onlySimpleContentStack[stackSize - 1] = true;
							}
						}
						else
						{
							outputStack[stackSize].append( value );
						}
					}
					else
					{
						if( onlySimpleContent )
						{
							// Noop.
						}
						else
						{
							outputStack[stackSize].append( outputStack[stackSize + 1] );
						}
					}
					break;
				}

				default:
				{
					outputStack[stackSize].append( chI );
					break;
				}
			}
		}

		// Text inside a brace that never closes stays in an inner buffer and is lost.
		return outputStack[0].toString();
	}
}
