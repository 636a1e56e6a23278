/*
 * HTTP entity data type that only narrows the runtime classes to Apache HttpEntity; cast passes
 * input through unchanged.
 */
package de.galvimex.starface.module.core.model.dataType;

import java.util.Set;

import org.apache.http.HttpEntity;

public class HttpEntityType extends ObjectType
{
	private static final Set<Class<?>> CLASSES = Set.of(HttpEntity.class);

	@Override
	public Set<Class<?>> getRuntimeClasses()
	{
		return CLASSES;
	}
}
