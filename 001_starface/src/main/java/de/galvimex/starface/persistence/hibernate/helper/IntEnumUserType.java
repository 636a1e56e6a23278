/*
 * Generic Hibernate UserType that stores enum constants implementing DbEnum as integers using each
 * constant's getDbId. The constructor indexes the given constants by id; nullSafeGet reads an int
 * and looks it up, and nullSafeSet writes the id or SQL NULL. Because enum constants are immutable
 * singletons, the copy, cache and merge hooks hand back the same instance.
 */
package de.galvimex.starface.persistence.hibernate.helper;

import de.galvimex.starface.util.DbEnum;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.UserType;

public class IntEnumUserType<E extends Enum<E> & DbEnum> implements UserType<E> {
    private final Class<E> clazz;
    /**
     * Keyed by getDbId; if two constants share an id, the one later in the array replaces the
     * earlier.
     */
    private final Map<Integer, E> enumMap;

    /**
     * Reported as BIGINT and used for setNull, while actual values are read and written with
     * getInt and setInt.
     */
    private static final int SQL_TYPE = Types.BIGINT;

    protected IntEnumUserType(Class<E> clazz, E[] enumValues) {
        this.clazz = clazz;
        enumMap = new HashMap<>();
        for (E enumvalue : enumValues) {
            enumMap.put(enumvalue.getDbId(), enumvalue);
        }
    }

    public int getSqlType() {
        return SQL_TYPE;
    }

    public Class<E> returnedClass() {
        return this.clazz;
    }

    @Override
    public E nullSafeGet(ResultSet resultSet, int position, SharedSessionContractImplementor session, Object owner) throws HibernateException, SQLException
    {
        E result = null;
        // wasNull() only reports on the column read last
        int dbId = resultSet.getInt(position);
        if(!resultSet.wasNull()) {
            // An id with no matching constant gives null just like SQL NULL, e.g. a stored 99 when
            // no constant's getDbId returns 99.
            result = enumMap.get(dbId);
        }
        return result;
    }

    @Override
    public void nullSafeSet(PreparedStatement preparedStatement, E value, int index, SharedSessionContractImplementor session) throws HibernateException, SQLException
    {
        if (null == value) {
            preparedStatement.setNull(index, SQL_TYPE);
        } else {
            preparedStatement.setInt(index,  value.getDbId());
        }
    }

    @Override
    public E deepCopy(E value) throws HibernateException
    {
        return value;
    }

    @Override
    public boolean isMutable() {
        return false;
    }

    @Override
    public E assemble(Serializable cached, Object owner) throws HibernateException
    {
        return (E) cached;
    }

    @Override
    public Serializable disassemble(E value) throws HibernateException
    {
        return value;
    }

    @Override
    public E replace(E original, E target, Object owner) throws HibernateException
    {
        return original;
    }

    @Override
    public int hashCode(E x) throws HibernateException
    {
        // Throws NullPointerException for a null value, whereas equals below accepts nulls.
        return x.hashCode();
    }

    @Override
    public boolean equals(E x, E y) throws HibernateException
    {
        // Covers both arguments being null; for enums the final equals is an identity check as
        // well.
        if (x == y) {
            return true;
        }
        if (null == x || null == y) {
            return false;
        }
        return x.equals(y);
    }
}
