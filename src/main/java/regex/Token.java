/*
 * Mutable type-and-value pair that the lexer overwrites in place; clone copies both fields into a
 * new Token.
 */
package regex;

class Token {
    int type;
    int value;

    private Token(Token source) {
        super();
        this.type = source.type;
        this.value = source.value;
    }

    Token() {
        super();
    }

    @Override
    public Token clone() {
        return new Token(this);
    }
}
