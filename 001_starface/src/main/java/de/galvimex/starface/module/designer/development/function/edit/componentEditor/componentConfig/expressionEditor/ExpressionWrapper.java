/*
 * Holds the editable state of one leaf condition: the chosen operator class name, a first argument
 * that is always set as a variable reference, and a second argument kept either as a reference
 * (secondArg) or as a literal (secondArgAlt), with secondArgValue choosing which. The constructor
 * copies these values from an existing expression, or from a new default-operator expression, and
 * lists every operator the factory knows. buildExpression creates a new expression of the selected
 * class by reflection and writes the arguments into its variables, so edits reach the model only
 * when it is called.
 */
package de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentConfig.expressionEditor;

import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.expression.BinaryExpression;
import de.galvimex.starface.module.core.model.expression.ExpressionFactory;
import de.galvimex.starface.module.core.model.expression.ExpressionWithVariables;
import de.galvimex.starface.module.core.model.expression.IsTrueExpression;
import de.galvimex.starface.module.core.model.statement.IEvaluableStatement;
import de.galvimex.starface.tags.KeyValue;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.Validate;

public class ExpressionWrapper {
	/**
	 * Operator used for new entries and whenever the selected class cannot be instantiated.
	 */
	public static final Class<? extends ExpressionWithVariables> defaultOp = IsTrueExpression.class;
	
	/**
	 * Options for the operator choice: the key is the canonical class name, and the label is the
	 * name followed by the operator symbol in parentheses.
	 */
	private List<KeyValue> availableOperators = new ArrayList<KeyValue>();
	private String selectedOperator = defaultOp.getCanonicalName();
	
	private final IEvaluableStatement statement;

	/**
	 * Types that filter the variables offered for each argument. They stay OBJECT unless the
	 * factory's prototype of the same class supplies a type.
	 */
	private VariableType firstType = VariableType.OBJECT;
	private VariableType secondType = VariableType.OBJECT;
	
	private String firstArg = "";
	private String secondArg = "";
	private String secondArgAlt = "";
	
	private boolean secondArgValue; // true if secondArgAlt
	private boolean binaryOperator;
	
	private List<String> possibleSecondValues = new ArrayList<String>();
	
	
	public ExpressionWrapper(IEvaluableStatement statement){
				
		this(ExpressionFactory.newExpressionWithVariables(defaultOp), statement);
	}

	public ExpressionWrapper(ExpressionWithVariables expression, IEvaluableStatement statement){
		
		Validate.notNull(expression, "expression=null");
		Validate.notNull(statement, "statement=null");
		
		this.statement = statement;
		

		// Set once here; changing selectedOperator later does not update it.
		binaryOperator = expression instanceof BinaryExpression;
		
		selectedOperator = expression.getClass().getCanonicalName();
		
		
		List<Variable> vars = expression.getVariables();
		
		if(vars != null && !vars.isEmpty() && vars.get(0) != null) {
			Variable v1 = vars.get(0);
			firstArg = v1.getValue();
		}
		
		if(vars != null && vars.size() > 1 && vars.get(1) != null) {
			Variable v2 = vars.get(1);
			
			// A by-reference value goes to secondArg; a literal goes to secondArgAlt, together
			// with the variable's list of possible values.
			if(v2.getValueByReference()) {
				secondArgValue = false;
				secondArg = v2.getValue();
			} else {
				secondArgValue = true;
				secondArgAlt = v2.getValue();
				possibleSecondValues = v2.getPossibleValues();
			}
		}
		
		
		List<KeyValue> types = new ArrayList<KeyValue>();
		
		// Each registered expression adds one option, and the one whose class equals the given
		// expression's class supplies the argument types.
		for(ExpressionWithVariables expr : ExpressionFactory.getAllExpressionsWithVariables()) {
			types.add(new KeyValue(expr.getClass().getCanonicalName(), expr.getName() + " (" + expr.getOperatorSymbol() + ")"));
			if(expr.getClass().equals(expression.getClass())) {
				
				if(expr.getVariables() != null && !expr.getVariables().isEmpty() && expr.getVariables().get(0) != null) {
					firstType = ((Variable) expr.getVariables().get(0)).getType();
				}
				
				if(expr.getVariables() != null && expr.getVariables().size() > 1 && expr.getVariables().get(1) != null) {
					secondType = ((Variable) expr.getVariables().get(1)).getType();
				}
				
			}
		}
		
		availableOperators = types;
		
	}

	@SuppressWarnings("unchecked")
	public ExpressionWithVariables buildExpression() {
		
		ExpressionWithVariables expr;
		
		try {
			Class<ExpressionWithVariables> clazz = (Class<ExpressionWithVariables>) Class.forName(getSelectedOperator());		
			expr = ExpressionFactory.newExpressionWithVariables(clazz);
		} catch (Exception e) {
			expr = ExpressionFactory.newExpressionWithVariables(defaultOp);
			return expr;
		}
		
		
		
		List<Variable> vars = expr.getVariables();
		
		if(vars != null && !vars.isEmpty() && vars.get(0) != null) {
			Variable var = vars.get(0);
			// The first argument is always set as a reference.
			var.setValueByReference(true);
			var.setValue(firstArg);
		}
		
		if(vars != null && vars.size() > 1 && vars.get(1) != null) {
			Variable var = vars.get(1);
			
			// secondArgValue picks the literal secondArgAlt over the reference secondArg. An
			// operator with fewer than two variables ignores both.
			if(secondArgValue) {
				var.setValueByReference(false);
				var.setValue(secondArgAlt);
			} else {
				var.setValueByReference(true);
				var.setValue(secondArg);
			}
		}		
		
		return expr;
	}
	
	public List<KeyValue> getAvailableOperators() {
		return availableOperators;
	}
	
	public List<Variable> getAvailableFirstVars() {
		// Lists the statement's visible variables of firstType.
		return statement.getAllVisibleVariables(firstType, false);
	}
	
	public List<Variable> getAvailableSecondVars() {
		return statement.getAllVisibleVariables(secondType, false);
	}
	
	public String getSelectedOperator() {
		return selectedOperator;
	}

	public void setSelectedOperator(String selectedOperator) {
		this.selectedOperator = selectedOperator;
	}

	public String getFirstArg() {
		return firstArg;
	}

	public void setFirstArg(String firstArg) {
		this.firstArg = firstArg;
	}

	public String getSecondArg() {
		return secondArg;
	}

	public void setSecondArg(String secondArg) {
		this.secondArg = secondArg;
	}

	public boolean isSecondArgValue() {
		return secondArgValue;
	}

	public void setSecondArgValue(boolean secondArgValue) {
		this.secondArgValue = secondArgValue;
	}

	public boolean isBinaryOperator() {
		return binaryOperator;
	}
	
	public String toString() {
		// Builds a new expression on every call, so the text follows the current edits.
		return buildExpression().getGUIString();
	}

	public String getSecondArgAlt() {
		return secondArgAlt;
	}

	public void setSecondArgAlt(String secondArgAlt) {
		this.secondArgAlt = secondArgAlt;
	}

	public List<String> getPossibleSecondValues() {
		return possibleSecondValues;
	}

	public void setPossibleSecondValues(List<String> possibleSecondValues) {
		this.possibleSecondValues = possibleSecondValues;
	}
	
}
