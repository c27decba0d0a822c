package unnamed;

public final class ExpressionParser {
	public MainCanvas owner;
	IntStack operandStack = new IntStack(20);
	IntStack operatorStack = new IntStack(20);
	final String operators = new String("><=&|!()#");

	final byte[][] precedence = {{'>', '>', '>', '>', '>', '<', '<', '>', '>'}, {'>', '>', '>', '>', '>', '<', '<', '>', '>'}, {'<', '<', '>', '<', '<', '<', '<', '>', '>'}, {'<', '<', '>', '>', '>', '<', '<', '>', '>'}, {'<', '<', '>', '>', '>', '<', '<', '>', '>'}, {'>', '>', '>', '>', '>', '>', '<', '>', '>'}, {'<', '<', '<', '<', '<', '<', '<', '=', 'E'}, {'>', '>', '>', '>', '>', '>', 'E', '>', '>'}, {'<', '<', '<', '<', '<', '<', '<', 'E', '='}};

	String expression;
	int position;
	int length;

	public ExpressionParser(MainCanvas owner) {
		try {
			this.owner = owner;
		} catch (Exception e) {
			MainCanvas.Fake(e);
		}
	}

}
