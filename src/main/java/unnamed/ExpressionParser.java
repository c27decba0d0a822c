/*
 * Holds the state for a two-stack operator-precedence scheme: operand and operator stacks of 20
 * entries, a nine-character operator set and its relation table; the constructor itself only
 * stores the canvas.
 */
package unnamed;

public final class ExpressionParser {
	public MainCanvas canvas;
	IntStack operands = new IntStack(20);
	IntStack operators = new IntStack(20);
	final String operatorChars = "><=&|!()#";

	/**
	 * Row and column i both stand for operatorChars.charAt(i); each cell is '<', '>', '=' or 'E',
	 * for example row '(' column ')' is '=' and row '#' column '#' is '='.
	 */
	final byte[][] precedence = {{'>', '>', '>', '>', '>', '<', '<', '>', '>'}, {'>', '>', '>', '>', '>', '<', '<', '>', '>'}, {'<', '<', '>', '<', '<', '<', '<', '>', '>'}, {'<', '<', '>', '>', '>', '<', '<', '>', '>'}, {'<', '<', '>', '>', '>', '<', '<', '>', '>'}, {'>', '>', '>', '>', '>', '>', '<', '>', '>'}, {'<', '<', '<', '<', '<', '<', '<', '=', 'E'}, {'>', '>', '>', '>', '>', '>', 'E', '>', '>'}, {'<', '<', '<', '<', '<', '<', '<', 'E', '='}};

	String expression;
	int pos;
	int end;

	public ExpressionParser(MainCanvas canvas) {
		try {
			this.canvas = canvas;
		} catch (Exception e) {
			MainCanvas.ignore(e);
		}
	}

}
