package de.galvimex.starface.module.core.runtime.persistence;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Values are stored per scope under one or more keys. One value can belong to several keys and a
 * key to several values. In key expressions '*' matches any run of characters and '?' exactly one,
 * e.g. "a*" matches "a" and "abc". Order among several matches is the database's return order.
 * Non-serializable values are not stored.
 */
public interface IPersister
{
	/**
	 * Adds a new value. Key and value are mapped to each other, so that they are connected
	 * @param scope
	 * @param keys
	 * @param obj
	 * @throws PersistenceException
	 */
	public void addValue(String scope, Collection<String> keys, Object obj) throws PersistenceException;

	/**
	 * Sets a new value. All values, that match the key expressions, are replaced.
	 * If the key does not exist, it is created.
	 * @param scope
	 * @param keyExpressions key expressions (only '*' and '?' are allowed as wildcard)
	 * @param obj
	 * @throws PersistenceException
	 */
	public void setValue(String scope, Collection<String> keyExpressions, Object obj) throws PersistenceException;

	/**
	 * Gets the value for a key expression (only '*' and '?' are allowed as wildcard).
	 * If more than one value match, the first is retrieved.
	 * @param scope
	 * @param keyExpression
	 * @return
	 * @throws PersistenceException
	 */
	public Object getValue(String scope, String keyExpression) throws PersistenceException;

	/**
	 * Gets values matching the expression
	 * @param scope
	 * @param keyExpression
	 * @return
	 * @throws PersistenceException
	 */
	public List<Object> getValues(String scope, String keyExpression) throws PersistenceException;

	/**
	 * Gets values and keys matching the expression and maps them. The keys serves as the map keys.
	 * For values belonging to the same key, the order of the collected values in the map is not defined.
	 * @param scope
	 * @param keyExpression
	 * @return
	 * @throws PersistenceException
	 */
	public Map<String, List<Object>> getKeyValueMap(String scope, String keyExpression) throws PersistenceException;

	/**
	 * Deletes values and keys matching the expression, indexed by startIndex and EndIndex.
	 * @param scope
	 * @param keyExpression
	 * @return number of deleted elements
	 * @throws PersistenceException
	 */
	public int deleteValues(String scope, String keyExpression, int startIndex, int endIndex) throws PersistenceException;

	/**
	 * Deletes values and keys matching the expression.
	 * @param scope
	 * @param keyExpression
	 * @throws PersistenceException
	 */
	public void deleteValues(String scope, String keyExpression) throws PersistenceException;

	/**
	 * Gets all keys that match the keyExpression.
	 * @param scope
	 * @param keyExpression
	 * @return
	 * @throws PersistenceException
	 */
	public List<String> getKeys(String scope, String keyExpression) throws PersistenceException;

}
