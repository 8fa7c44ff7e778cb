/*
 * Recursive-descent parser that reads tokens from a RegexLexer into one shared Token and appends
 * opcodes to a byte buffer in postfix order. Operands come first, then the operator that joins
 * them: 30 after each later non-empty sequence in a branch, 31 after each later non-empty branch,
 * and quantifier opcodes after their element. Parsing descends from alternation to branch,
 * sequence and element; parenthesised elements recurse back into alternation, and bracket
 * expressions go to parseGroup. branchStack records the lexer depth of each indexed group, so that
 * 61 is emitted when the matching close is reached.
 */
package regex;

import app.util.ByteArrayBuilder;
import app.util.CounterView;
import app.util.ObjectStack;

class RegexCompiler2 {
    private final RegexLexer lexer;
    private final ByteArrayBuilder code;
    private final CounterView branchStack;  // lexer depths of open groups
    /**
     * One Token is reused for the whole parse. nextToken overwrites it in place, so any value
     * needed later must be read or cloned before advancing.
     */
    private final Token token;

    RegexCompiler2(String pattern) {
        lexer = new RegexLexer(pattern);
        code = new ByteArrayBuilder();
        branchStack = new CounterView();
        token = new Token();
    }

    /**
     * Every path that returns normally ends with the final nextToken, so afterwards token holds
     * whatever follows the element, past any closing 13 or 10.
     */
    private void parseElement() throws RegexException {
        Token current = token;
        int type = current.type;
        if (20 <= type && type <= 27) {
            // Types 20..27 become two bytes: 5, then the mapped opcode 50..57.
            code.append((byte) 5);
            code.append(repeatOpcode(type));
        } else if (type == 11 || type == 12) {
            // bracket expression
            boolean capturing = type == 12;
            // current is the same object as token, so this moves the shared token.
            lexer.nextToken(current);
            parseGroup(capturing);
            if (token.type != 13) {
                throw new RegexException(11);
            }
        } else if (type == 30) {
            code.append((byte) 2);
        } else if (type == 31) {
            code.append((byte) 1);
            code.appendInt(token.value);
        } else {
            switch (type) {
                case 6: {
                    code.append((byte) 10);
                    break;
                }
                case 7: {
                    code.append((byte) 11);
                    break;
                }
                case 8: {
                    lexer.nextToken(current);
                    // A 10 straight after the opening gives an empty group with no code, and the
                    // final nextToken consumes the 10.
                    if (token.type == 10) {
                        break;
                    }
                    parseAlternation();
                    if (token.type != 10) {
                        throw new RegexException(12);
                    }
                    break;
                }
                case 9: {
                    // Read before nextToken overwrites the shared token.
                    int groupIndex = current.value;
                    // The depth is sampled before advancing, so it reflects the position of the
                    // group's own opening token.
                    int depth = lexer.getDepth();
                    lexer.nextToken(current);
                    if (token.type == 10) {
                        break;
                    }
                    code.append((byte) 60);
                    code.appendInt(groupIndex);
                    // Records the depth inside this group, taken before its first token (which may
                    // open another group), so parseBranch can emit the matching close (61) on the
                    // right parenthesis.
                    branchStack.push(depth);
                    parseAlternation();
                    if (token.type != 10) {
                        throw new RegexException(12);
                    }
                    break;
                }
                default:
                    throw new RegexException(9);
            }
        }
        lexer.nextToken(token);
    }

    private void parseBranch() throws RegexException {
        parseSequence();
        for (; ; ) {
            int type = token.type;
            // Type 10 ends the branch without consuming it, so parseElement can still check it.
            // For example, a group pushed with depth 2 gets its 61 when the lexer reports depth 1.
            if (type == 10) {
                // close the group opened at this depth
                if (branchStack.count() > 0 && branchStack.peek() - 1 == lexer.getDepth()) {
                    branchStack.pop();
                    code.append((byte) 61);
                }
                return;
            }
            // Types 1 and 0 also end the branch unconsumed, leaving type 1 for parseAlternation.
            if (type == 1 || type == 0) {
                break;
            }
            // Sequences A, B, C produce A B 30 C 30. A sequence that emitted nothing gets no join.
            int index = code.getSize();
            parseSequence();
            // only join when the sequence added code
            if (code.getSize() > index) {
                code.append((byte) 30);
            }
        }
    }

    // maps token types 20..27 to opcodes 50..57
    private byte repeatOpcode(int tokenType) {
        int opcode;
        switch (tokenType) {
            case 20: { opcode = 50; break; }
            case 21: { opcode = 51; break; }
            case 22: { opcode = 52; break; }
            case 23: { opcode = 53; break; }
            case 24: { opcode = 54; break; }
            case 25: { opcode = 55; break; }
            case 26: { opcode = 56; break; }
            case 27: { opcode = 57; break; }
            // Any other type maps to 0.
            default: { opcode = 0; break; }
        }
        return (byte) opcode;
    }

    // contents of a bracket expression: single characters, ranges and classes
    private void parseGroup(boolean capture) throws RegexException {
        // The bracket opens with 4 when capturing and 3 otherwise, and always closes with 43. This
        // holds even when a type 0 stops the loop before 13, in which case parseElement then
        // throws code 11.
        code.append(capture ? (byte) 4 : (byte) 3);
        // Holds at most a pending character token and possibly a 14 after it, so a range is
        // recognised when its end character arrives.
        ObjectStack groupTokens = new ObjectStack();
        for (; ; ) {
            int type = token.type;
            if (type == 13 || type == 0) {
                break;
            }
            if (type == 31) {
                if (groupTokens.size() != 0) {
                    Token last = (Token) groupTokens.pop();
                    // The top is a 14 here, so the token below it is the range's first character.
                    // Its value and the current one become opcode 41 with two ints.
                    if (last.type != 31) {
                        // pending range: first character, then '-', then this character
                        Token firstToken = (Token) groupTokens.pop();
                        code.append((byte) 41);
                        code.appendInt(firstToken.value);
                        code.appendInt(token.value);
                    } else {
                        // Two characters in a row: the earlier one is emitted as a single (40) and
                        // the new one becomes pending.
                        code.append((byte) 40);
                        code.appendInt(last.value);
                        groupTokens.push(token.clone());
                    }
                } else {
                    groupTokens.push(token.clone());
                }
            } else if (type == 14) {
                // A 14 is kept only after a pending character. A leading 14 or a repeated one is
                // ignored.
                if (groupTokens.size() != 0) {
                    Token lastToken = (Token) groupTokens.peek();
                    if (lastToken.type != 14) {
                        groupTokens.push(token.clone());
                    }
                }
            } else {
                // Types 20..27 inside a bracket emit 42 plus the mapped opcode. Any other token
                // type is skipped.
                if (20 <= type && type <= 27) {
                    code.append((byte) 42);
                    code.append(repeatOpcode(type));
                }
            }
            lexer.nextToken(token);
        }
        // flush the last pending character, dropping a trailing '-'
        if (groupTokens.size() > 0) {
            // A stack ending as [character, 14] loses the 14, and the character is emitted as a
            // single.
            Token second = (Token) groupTokens.pop();
            if (second.type == 14) {
                second = (Token) groupTokens.pop();
            }
            code.append((byte) 40);
            code.appendInt(second.value);
        }
        code.append((byte) 43);
    }

    // Sequence := Element Quantifier*
    private void parseSequence() throws RegexException {
        parseElement();
        for (; ; ) {
            Token curTok = token;
            int type = curTok.type;
            // Type 15 starts a counted repeat. parseRepeat leaves the 16 in token, and the
            // nextToken at the bottom of the loop consumes it.
            if (type == 15) {
                lexer.nextToken(curTok);
                parseRepeat();
                if (token.type != 16) {
                    throw new RegexException(10);
                }
            } else {
                byte opcode = 0;
                // Types 3, 4 and 5 become the single-byte postfix opcodes 20, 21 and 22. Several
                // may follow one element, and any other type ends the sequence without being
                // consumed.
                switch (type) {
                    case 3: {
                        opcode = 20;
                        break;
                    }
                    case 4: {
                        opcode = 21;
                        break;
                    }
                    case 5: {
                        opcode = 22;
                        break;
                    }
                }
                if (opcode == 0) {  // stop at the end of this sequence
                    break;
                }
                code.append(opcode);
            }
            lexer.nextToken(token);
        }
    }

    private void parseAlternation() throws RegexException {
        // Branch ('|' Branch)*
        parseBranch();
        for (; ; ) {
            Token curTok = token;
            if (curTok.type != 1) {
                // no more alternation
                break;
            }
            lexer.nextToken(curTok);
            // As in parseBranch, branches X, Y, Z give X Y 31 Z 31, and an empty branch adds no
            // 31.
            int index = code.getSize();
            parseBranch();
            // only add the alternation when the branch added code
            if (code.getSize() > index) {
                code.append((byte) 31);
            }
        }
    }

    // {min}, {min,} or {min,max}
    private void parseRepeat() throws RegexException {
        // Emits 23, then min and max as shorts. Each bound must be at most 64. A max below min,
        // such as {5,3}, is rejected with code 4, and so are {0} and {0,0}.
        Token curTok = token;
        if (curTok.type != 18) {
            throw new RegexException(5);
        }
        int count = curTok.value;
        if (count > 64) {
            throw new RegexException(8);
        }
        lexer.nextToken(curTok);
        curTok = token;
        int max;
        if (curTok.type == 17) {
            lexer.nextToken(curTok);
            curTok = token;
            if (curTok.type == 16) {
                // An open upper bound is stored as Short.MAX_VALUE, which is exempt from the 64
                // limit.
                max = Short.MAX_VALUE;
            } else if (curTok.type == 18) {
                max = curTok.value;
                // range start cannot be > end
                if (max < count) {
                    throw new RegexException(4);
                }
                if (max > 64) {
                    throw new RegexException(8);
                }
                lexer.nextToken(curTok);
            } else {
                throw new RegexException(5);
            }
        } else {
            max = count;
        }
        if (count == 0 && max == 0) {
            throw new RegexException(4);
        }
        // missing }
        if (token.type != 16) {
            throw new RegexException(5);
        }
        code.append((byte) 23);
        code.appendShort((short) count);
        code.appendShort((short) max);
    }

    ByteArrayBuilder compile() throws RegexException {
        // Primes the shared token. If the first token is already type 0, nothing is parsed and the
        // empty buffer raises code 1.
        lexer.nextToken(token);
        if (token.type != 0) {
            parseAlternation();
        }
        if (code.getSize() == 0) {
            throw new RegexException(1);
        }
        return code;
    }
}
