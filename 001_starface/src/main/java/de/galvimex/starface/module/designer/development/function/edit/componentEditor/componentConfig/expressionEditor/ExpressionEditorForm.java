/*
 * Reads the condition of an evaluable statement into a two-level list in disjunctive normal form:
 * the outer list holds OR'd groups, and each group is an AND list of ExpressionWrapper leaves.
 * refresh() rebuilds this list from the statement's evaluable variable. buildDNF dispatches on the
 * top level, and fromOR and fromAND walk the nested levels, flattening nesting of the same kind.
 * getExpressions returns the live field, so callers that edit it change the form's state until the
 * next refresh replaces it.
 */
package de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentConfig.expressionEditor;

import de.galvimex.starface.module.core.model.EvaluableVariable;
import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.core.model.expression.AndExpression;
import de.galvimex.starface.module.core.model.expression.Expression;
import de.galvimex.starface.module.core.model.expression.ExpressionWithVariables;
import de.galvimex.starface.module.core.model.expression.NestedExpression;
import de.galvimex.starface.module.core.model.expression.OrExpression;
import de.galvimex.starface.module.core.model.statement.IEvaluableStatement;
import de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentConfig.ComponentConfigForm;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExpressionEditorForm extends ComponentConfigForm {

	/** Logger. */
	private Logger log = LogManager.getLogger(ExpressionEditorForm.class);

	private IEvaluableStatement ifStatement;

	/**
	 * The outer list is OR and the inner lists are AND. Each refresh replaces the whole list.
	 */
	private List<List<ExpressionWrapper>> expressions;

	public ExpressionEditorForm(IEvaluableStatement statement) {
		super((ExecutableObject) statement);
		
		// Starts with one empty group so the field is set before refresh runs.
		expressions = new ArrayList<List<ExpressionWrapper>>();
		expressions.add(new ArrayList<ExpressionWrapper>());
		
		Validate.notNull(statement, "statement=null");

		ifStatement = statement;

		refresh();
	}

	/**
	 * Discards any edits held in expressions, because buildDNF assigns a new list built from the
	 * stored expression.
	 */
	protected void refresh() {
		  EvaluableVariable var = ifStatement.getEvaluableVariable();

		  Expression expr = var.getExpression();
		  
		  buildDNF(expr);
	}


	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		// Renders the groups as bracketed AND lists joined by OR; for example, [[a,b],[c]] gives
		// "[a AND b] OR [c]". The text of each leaf comes from ExpressionWrapper.toString().
		for(int i=0;i < expressions.size();i++) {
			
			sb.append("[");
			
			for(int j=0;j < expressions.get(i).size();j++) {
				sb.append(expressions.get(i).get(j).toString());
				if(j < expressions.get(i).size()-1) {
					sb.append(" AND ");
				}
			}
			sb.append("]");
			
			if(i < expressions.size()-1) {
				sb.append(" OR ");
			}
		}
		
		
		return sb.toString();
	}
	
	
	/**
	 * Example: OR(AND(a,b), c) becomes [[a,b],[c]], and AND(a,b) becomes [[a,b]].
	 */
	private void buildDNF(Expression expr) {		
		List<List<ExpressionWrapper>> DNF = new ArrayList<List<ExpressionWrapper>>();

		if(expr instanceof NestedExpression) {
			NestedExpression nexpr = (NestedExpression) expr;
			
			// Compares exact classes, so a subclass of OrExpression or AndExpression does not
			// match and falls through to the warning.
			if(nexpr.getEvalExpression().getClass().equals(OrExpression.class)) { // OR
				DNF = fromOR(nexpr);
			} else if(nexpr.getEvalExpression().getClass().equals(AndExpression.class)) { // AND
				DNF.add(fromAND(nexpr));
			} else {
				// An unrecognised nested kind leaves DNF empty, so the form shows no groups.
				log.warn("buildDNF: "+nexpr.getClass().getSimpleName());
				log.warn("buildDNF: Unknwon NestedExpection.");
			}
		
		} else if(expr instanceof ExpressionWithVariables) { // if expression in first level.
			// A single leaf at the top level becomes one group holding one entry.
			List<ExpressionWrapper> and = new ArrayList<ExpressionWrapper>();
			ExpressionWrapper wrapper = new ExpressionWrapper((ExpressionWithVariables)expr, this.ifStatement);
			and.add(wrapper);
			DNF.add(and);
		}else {
			log.warn("buildDNF: "+expr.getClass().getSimpleName());
			log.warn("buildDNF: Expressions must be in DNF! Normalize first!");
		}
		
		expressions = DNF;
	}
	
	private List<List<ExpressionWrapper>> fromOR(NestedExpression expr) {
		List<List<ExpressionWrapper>> or = new ArrayList<List<ExpressionWrapper>>();
		
		for(Expression ex : expr.getExpressions()) {
			if(ex instanceof NestedExpression) {
				NestedExpression nexpr = (NestedExpression)ex;
				
				if(nexpr.getEvalExpression().getClass().equals(AndExpression.class)) { // AND
					or.add(fromAND(nexpr));
				} else if(nexpr.getEvalExpression().getClass().equals(OrExpression.class)) { // OR in OR
					// An OR inside an OR is flattened: its groups are appended at this level.
					or.addAll(fromOR(nexpr));
				} else {
					log.warn("fromOR: "+ex.getClass().getSimpleName());
					log.warn("fromOR: Unknwon NestedExpection.");
				}
			} else if(ex instanceof ExpressionWithVariables) {
				List<ExpressionWrapper> and = new ArrayList<ExpressionWrapper>();
				ExpressionWrapper wrapper = new ExpressionWrapper((ExpressionWithVariables)ex, this.ifStatement);
				and.add(wrapper);
				or.add(and);
			} else {
				log.warn("fromOR: "+ex.getClass().getSimpleName());
				log.warn("fromOR: Expressions must be in DNF! Normalize first!");
			}
		}
		
		// Guarantees at least one group, even when every child was skipped.
		if(or.isEmpty()) {
			or.add(new ArrayList<ExpressionWrapper>());
		}
		
		
		return or;
	}
	
	private List<ExpressionWrapper> fromAND(NestedExpression expr) {
		List<ExpressionWrapper> and = new ArrayList<ExpressionWrapper>();
		
		for(Expression ex : expr.getExpressions()) {
			if(ex instanceof NestedExpression) {
				NestedExpression nexpr = (NestedExpression)ex;
				
				if(nexpr.getEvalExpression().getClass().equals(AndExpression.class)) { // AND in AND
					// ANDs nested in an AND are flattened into the same group. Any other nested
					// kind, including an OR, is logged and left out of the group.
					and.addAll(fromAND(nexpr));
				} else {
					log.warn("fromAND: "+nexpr.getClass().getSimpleName());
					log.warn("fromAND: Unknwon NestedExpection.");
				}				
			} else if(ex instanceof ExpressionWithVariables) {
				ExpressionWrapper wrapper = new ExpressionWrapper((ExpressionWithVariables)ex, this.ifStatement);
				and.add(wrapper);
			} else {
				log.warn("fromAND: "+ex.getClass().getSimpleName());
				log.warn("fromAND: Expressions must be in DNF! Normalize first!");
			}
		}
				
		return and;
	}

	
	@Override
	public String getTilesDefName() {
		// Name of the view definition used to render this form.
		return "moduleDesigner.development.function.edit.componentEditor.componentConfig.expressionEditor";
	}

	public IEvaluableStatement getStatement() {
		return ifStatement;
	}

	public void setStatement(IEvaluableStatement statement) {
		this.ifStatement = statement;
	}

	public List<List<ExpressionWrapper>> getExpressions() {
		return expressions;
	}
}
