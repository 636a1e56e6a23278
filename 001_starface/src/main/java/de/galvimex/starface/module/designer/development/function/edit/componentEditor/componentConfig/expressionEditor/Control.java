/*
 * Edits the statement's condition as a grid of OR groups, each an AND list of ExpressionWrapper
 * entries. The add and remove actions first clamp orIndex and andIndex, then change the form's
 * grid in place at that position, and then return execute(). update() turns the grid back into a
 * nested expression, stores it on the statement's evaluable variable and has the form re-read it.
 * Without a form every method skips its work, and update() still returns true.
 */
package de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentConfig.expressionEditor;

import de.galvimex.starface.module.core.model.EvaluableVariable;
import de.galvimex.starface.module.core.model.expression.Expression;
import de.galvimex.starface.module.core.model.expression.ExpressionFactory;
import de.galvimex.starface.module.core.model.expression.NestedExpression;
import de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentConfig.ConfigControl;

import java.util.ArrayList;
import java.util.List;

public class Control extends ConfigControl<ExpressionEditorForm> {

	/**
	 * Position of the selected entry inside its AND group. It may hold any int when set, because
	 * each action clamps it before use.
	 */
	private int andIndex;
	private int orIndex;


	public Control() {
	}


	public int getAndIndex() {
		return andIndex;
	}

	public void setAndIndex(int andIndex) {
		this.andIndex = andIndex;
	}

	public int getOrIndex() {
		return orIndex;
	}

	public void setOrIndex(int orIndex) {
		this.orIndex = orIndex;
	}


	@Override
	public boolean update() {
		if (componentConfigForm != null) {
			EvaluableVariable var = componentConfigForm.getStatement().getEvaluableVariable();

			Expression expr = buildExpression(componentConfigForm.getExpressions());

			var.setExpression(expr);
			componentConfigForm.refresh();
		}
		return true;
	}


	/**
	 * One group with one entry becomes that bare expression, one group with several entries
	 * becomes an AND, and anything else becomes an OR of ANDs. For example, [[a,b],[c]] gives
	 * OR(AND(a,b),AND(c)). An empty grid yields an OR with no children.
	 */
	private Expression buildExpression(List<List<ExpressionWrapper>> template) {
		if(template.size() == 1) { // Only AND
			List<ExpressionWrapper> inner = template.get(0);

			if(template.get(0).size() == 1) { // Just one expression
				return inner.get(0).buildExpression();
			} else { // And with more than one nested
				return buildAND(inner);
			}

		} else { // OR with AND nested
			return buildOR(template);
		}
	}

	private NestedExpression buildOR(List<List<ExpressionWrapper>> or) {
		NestedExpression disjunction = ExpressionFactory.newOrNestedExpression();

		List<Expression> expressions = new ArrayList<Expression>();

		// Every group is wrapped in an AND, even a group with a single entry.
		for (List<ExpressionWrapper> and : or) {
			expressions.add(buildAND(and));
		}

		disjunction.setExpressions(expressions);

		return disjunction;
	}

	private NestedExpression buildAND(List<ExpressionWrapper> and) {
		NestedExpression conjunction = ExpressionFactory.newAndNestedExpression();

		List<Expression> expressions = new ArrayList<Expression>();

		for (ExpressionWrapper wrapper : and) {
			expressions.add(wrapper.buildExpression());
		}


		conjunction.setExpressions(expressions);

		return conjunction;
	}

	public String addConjunction() {
		if (componentConfigForm != null) {
			List<List<ExpressionWrapper>> master = componentConfigForm.getExpressions();

			if (master.isEmpty()) {
				master.add(new ArrayList<ExpressionWrapper>());
			}

			// The empty check above keeps size() - 1 at 0 or more, so this clamp always lands on
			// an existing group.
			orIndex = Math.max(orIndex, 0);
			orIndex = Math.min(orIndex, master.size() - 1);

			List<ExpressionWrapper> and = master.get(orIndex);

			andIndex = Math.max(andIndex, 0);
			// The pre-increment places the new entry right after the selected one, capped at the
			// end. With 3 entries and andIndex 0 it goes to 1; with andIndex 7 it goes to 3.
			// andIndex then points at the new entry.
			andIndex = Math.min(++andIndex, and.size());

			and.add(andIndex, new ExpressionWrapper(componentConfigForm.getStatement()));
		}
		return execute();
	}

	public String addDisjunction() {
		if (componentConfigForm != null) {
			List<List<ExpressionWrapper>> master = componentConfigForm.getExpressions();
			
			orIndex = Math.max(orIndex, 0);
			// The same rule applies to groups: the new group, seeded with one default entry, goes
			// after the selected group. With 2 groups and orIndex 5 it is appended at 2.
			orIndex = Math.min(++orIndex, master.size());
			
			List<ExpressionWrapper> and = new ArrayList<ExpressionWrapper>();
			and.add(new ExpressionWrapper(componentConfigForm.getStatement()));
			master.add(orIndex, and);
		}
		return execute();
	}

	public String removeConjunction() {
		if (componentConfigForm != null) {
			List<List<ExpressionWrapper>> master = componentConfigForm.getExpressions();

			orIndex = Math.max(orIndex, 0);
			orIndex = Math.min(orIndex, master.size() - 1);

			List<ExpressionWrapper> and = master.get(orIndex);

			andIndex = Math.max(andIndex, 0);
			andIndex = Math.min(andIndex, and.size() - 1);

			// Removes the selected entry after both indexes have been clamped to existing
			// positions.
			and.remove(andIndex);


			// A group left empty is dropped from the grid, so no empty AND group remains.
			if(and.isEmpty()) {
				master.remove(and);
			}

		}
		return execute();
	}

	public String removeDisjuction() {
		if (componentConfigForm != null) {
			List<List<ExpressionWrapper>> master = componentConfigForm.getExpressions();

			orIndex = Math.max(orIndex, 0);
			orIndex = Math.min(orIndex, master.size() - 1);

			// Drops the whole selected group, with all of its entries.
			master.remove(orIndex);
		}
		return execute();
	}

}
