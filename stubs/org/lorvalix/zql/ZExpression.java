/* Stand-in for the maker's org.lorvalix.zql library, written from this project's calls; the parsing is handed on to JSqlParser. */
package org.lorvalix.zql;

import java.util.Vector;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.Expression;

/**
 * 运算表达式。AND（或OR）的连续链是一个表达式，它的操作数是链中的各项；
 * 操作数本身是运算时为ZExpression，否则（列、值、?）为其SQL文本的对象。
 */
public class ZExpression implements ZExp {

	private Expression expression;

	private Vector<Object> operands = new Vector<Object>();

	public ZExpression(Expression expression) {
		this.expression = expression;
		if (expression instanceof BinaryExpression) {
			BinaryExpression binary = (BinaryExpression) expression;
			addOperand(binary.getLeftExpression(), binary.getStringExpression());
			addOperand(binary.getRightExpression(), binary.getStringExpression());
		}
	}

	private void addOperand(Expression operand, String chain) {
		boolean sameChain = (chain.equals("AND") || chain.equals("OR")) && operand instanceof BinaryExpression
				&& ((BinaryExpression) operand).getStringExpression().equals(chain);
		if (sameChain) {
			addOperand(((BinaryExpression) operand).getLeftExpression(), chain);
			addOperand(((BinaryExpression) operand).getRightExpression(), chain);
		} else {
			operands.add(operand instanceof BinaryExpression ? new ZExpression(operand) : operand);
		}
	}

	public String getOperator() {
		return expression instanceof BinaryExpression ? ((BinaryExpression) expression).getStringExpression() : null;
	}

	public Vector<Object> getOperands() {
		return operands;
	}

	public Object getOperand(int i) {
		return operands.get(i);
	}

	public String toString() {
		return expression.toString();
	}
}
