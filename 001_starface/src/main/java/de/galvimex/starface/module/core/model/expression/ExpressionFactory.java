/*
 * Creates expressions through their no-argument constructors and gives each its default variables.
 * getAllExpressionsWithVariables returns one fresh instance per listed class, in list order. The
 * two nested helpers wrap a new And or Or expression in a NestedExpression.
 */
package de.galvimex.starface.module.core.model.expression;

import java.util.ArrayList;
import java.util.List;

public final class ExpressionFactory
{
    /**
     * The order here is the order of the returned list, and a class is offered by
     * getAllExpressionsWithVariables only if it is listed here.
     */
    private static final Class<? extends ExpressionWithVariables>[] EXPRESSIONS = new Class[] {
        IsTrueExpression.class,
        IsNotTrueExpression.class,
        IsEmptyExpression.class,
        IsNotEmptyExpression.class,
        EqualExpression.class,
        NotEqualExpression.class,
        AndExpression.class,
        OrExpression.class,
        LessThanExpression.class,
        LessThanOrEqualExpression.class,
        GreaterThanExpression.class,
        GreaterThanOrEqualExpression.class
    };

    public static <T extends ExpressionWithVariables> T newExpressionWithVariables(Class<T> clazz)
    {
        T ret;
        try
        {
            // Any reflection failure, such as a missing or inaccessible no-argument constructor,
            // is rethrown unchecked as a RuntimeException.
            ret = clazz.getDeclaredConstructor().newInstance();
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
        // Variables are set after construction because createInputVariables runs on the new
        // instance; each call builds a separate list for that instance.
        ret.setVariables(ret.createInputVariables());
        return ret;
    }

    public static List<ExpressionWithVariables> getAllExpressionsWithVariables()
    {
        ArrayList<ExpressionWithVariables> ret = new ArrayList<ExpressionWithVariables>(EXPRESSIONS.length);
        for (Class<? extends ExpressionWithVariables> clazz : EXPRESSIONS)
        {
            ret.add(newExpressionWithVariables(clazz));
        }
        return ret;
    }

    /**
     * Creates a NestedExpression whose evaluation expression is a new And expression with its
     * default variables.
     */
    public static NestedExpression newAndNestedExpression()
    {
        NestedExpression ret = new NestedExpression();
        ret.setEvalExpression(newExpressionWithVariables(AndExpression.class));
        return ret;
    }

    /**
     * Same as the And helper, but with a new Or expression.
     */
    public static NestedExpression newOrNestedExpression()
    {
        NestedExpression ret = new NestedExpression();
        ret.setEvalExpression(newExpressionWithVariables(OrExpression.class));
        return ret;
    }
}
